/*
 * Holds one machine's diagnostic result: machine type, serial, timestamp and a list of coded
 * entries, together with the DiagnosticsFile it was read from. addEntry appends entries, and
 * release detaches the record from its file and drops its references.
 */
package com.lenovo.diagnostics.data;

import com.lenovo.diagnostics.R;

import java.util.ArrayList;
import java.util.Date;

public class DiagnosticRecord {

  private ArrayList<DiagnosticEntry> entries;
  private String machineType;
  private String serial;
  private Date timestamp;
  private DiagnosticsFile source;

  public DiagnosticRecord(DiagnosticsFile file, String machineType, String serial, Date date) {
    source = file;
    timestamp = date;
    this.machineType = machineType;
    this.serial = serial;
    this.entries = new ArrayList<DiagnosticEntry>();
  }

  /**
   * Picks a title resource from the start of the lower-cased machine type. For example "30A5X"
   * becomes "30a5x", matches the first group's second prefix and gets that group's pair. plural
   * selects the plural string, and types matching no prefix fall back to the mtm pair.
   */
  public int getTitleResId(boolean plural) {
    int subTypeResId;
    String type = machineType.toLowerCase();
    if (type.indexOf("30a4") == 0 || type.indexOf("30a5") == 0) {
      subTypeResId = plural ? R.string.TSP900s : R.string.TSP900;
    } else if (type.indexOf("30a8") == 0 || type.indexOf("30a9") == 0) {
      subTypeResId = plural ? R.string.TSP700s : R.string.TSP700;
    } else if (type.indexOf("30a6") == 0 || type.indexOf("30a7") == 0) {
      subTypeResId = plural ? R.string.TSP500s : R.string.TSP500;
    } else {
      subTypeResId = plural ? R.string.mtms : R.string.mtm;
    }
    return subTypeResId;
  }

  public Date getTimestamp() {
    return timestamp;
  }


  public void addEntry(String code, String message, Date date) {
    entries.add(new DiagnosticEntry(code, message, date));
  }

  public String getMachineType() {
    return machineType;
  }

  public String getSerial() {
    return serial;
  }




  /**
   * Returns the record's own list, so changes made by callers change the record.
   */
  public ArrayList<DiagnosticEntry> getEntries() {
    return entries;
  }

  public DiagnosticsFile getSource() {
    return source;
  }


  /**
   * Returns what the source's deleteRecord reports; DiagnosticsStore drops the file from its index
   * when this is true. Afterwards getSource, getEntries and getTimestamp return null, so nothing
   * may use the record after this call.
   */
  public boolean release() {
    boolean empty = source.deleteRecord(this);
    source = null;
    entries = null;
    timestamp = null;
    return empty;
  }
}
