/*
 * Contract for a parsed diagnostics file: its records, its path, and removing or locating a
 * record.
 */
package com.lenovo.diagnostics.data;

import java.io.File;
import java.util.ArrayList;

public interface DiagnosticsFile {
  ArrayList<DiagnosticRecord> getRecords();

  File getFile();

  boolean deleteRecord(DiagnosticRecord record);

  int indexOfRecord(DiagnosticRecord record);

  /**
   * DiagnosticsStore stores files under this value but looks them up by the path's hashCode, so
   * removeFile and findFile find a file only when the two agree.
   */
  int hashCode();
}
