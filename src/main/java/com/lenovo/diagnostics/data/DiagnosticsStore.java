/*
 * Keeps one process-wide set of diagnostic records and the parsed files they came from, indexed by
 * each file's hashCode. loadFile parses a TDF file into a LogFile and appends its records only the
 * first time its key appears. removeRecord and removeFile take records out. Changes call
 * notifyChanged, which reaches registered DataSetObservers on the main thread. getRecords returns
 * the live list that the list adapter is built on.
 */
package com.lenovo.diagnostics.data;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;

public class DiagnosticsStore {

  private static DiagnosticsStore instance;
  private final DataSetObservable observable = new DataSetObservable();
  private ArrayList<DiagnosticRecord> records;
  private SparseArray<DiagnosticsFile> filesByKey;
  private Handler uiHandler;

  private DiagnosticsStore() {
    records = new ArrayList<DiagnosticRecord>();
    filesByKey = new SparseArray<DiagnosticsFile>();
  }

  /**
   * Created on the first call and then kept for the rest of the process.
   */
  public static final DiagnosticsStore getInstance() {
    if (instance == null) {
      instance = new DiagnosticsStore();
    }
    return instance;
  }

  /**
   * Linear scan that returns the first record whose hashCode equals hash, or null when none does.
   */
  public DiagnosticRecord findRecordByHash(int hash) {
    DiagnosticRecord record = null;
    for (int i = 0; i < records.size(); i++) {
      if (records.get(i).hashCode() == hash) {
        record = records.get(i);
        break;
      }
    }
    return record;
  }

  public DiagnosticsFile loadFile(File logFile) {
    DiagnosticsFile file = null;
    if (logFile.getName().toUpperCase().endsWith(".TDF") || logFile.getName().toUpperCase().indexOf(".TDF.DUP") > 0) {
      try {
        file = new LogFile(logFile);
        // When a file is already held under the same hashCode, its records are not added again;
        // the earlier instance is returned and the new LogFile is dropped.
        if (filesByKey.get(file.hashCode()) == null) {
          filesByKey.put(file.hashCode(), file);
          records.addAll(file.getRecords());
          notifyChanged();
        } else {
          file = filesByKey.get(file.hashCode());
        }
      } catch(Exception ex) {
        // A parse failure empties the whole store, not only this file, and the method returns
        // null.
        clearAll();
        notifyChanged();
        ex.printStackTrace();
        Log.e(getClass().getSimpleName(), "Error parsing diagnostics file: " + logFile);
        Log.e(getClass().getSimpleName(), ex.getMessage());
        file = null;
      }
    }
    return file;
  }


  public void registerObserver(DataSetObserver observer) {
    observable.registerObserver(observer);
  }

  /**
   * source is read first because release clears it. The file leaves the index only when release
   * reports it empty. Observers are notified even when the record was not in the list.
   */
  public void removeRecord(DiagnosticRecord record) {
    DiagnosticsFile source = record.getSource();
    if (records.remove(record)) {
      if (record.release()) {
        filesByKey.remove(source.hashCode());
      }
    }
    notifyChanged();
  }

  public void removeFile(String fullPath) {
    // Looks up the path's hashCode, which finds a file only when loadFile stored it under that
    // same value.
    DiagnosticsFile source = filesByKey.get(fullPath.hashCode());
    if (source != null) {
      ArrayList<DiagnosticRecord> items = source.getRecords();

      for (int i = 0; i < items.size(); i++) {
        records.remove(items.get(i));
      }
      filesByKey.remove(fullPath.hashCode());
      notifyChanged();
    }
  }

  public DiagnosticsFile findFile(String fullPath) {
    return filesByKey.get(fullPath.hashCode());
  }

  public void clearAll() {
    records.clear();
    filesByKey.clear();
  }

  public void unregisterObserver(DataSetObserver observer) {
    observable.unregisterObserver(observer);
  }

  public void notifyChanged() {
    // Created on first use with the main looper, so notifyChanged can be called from any thread.
    if (uiHandler == null) {
      uiHandler = new Handler(Looper.getMainLooper());
    }
    // observers are notified on the main thread
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        observable.notifyChanged();
      }
    });
  }

  public ArrayList<DiagnosticRecord> getRecords() {
    return records;
  }
}
