/*
 * Splash entry point that starts the file monitor service and then, on a background task, either
 * imports a diagnostics file passed in a VIEW intent or waits out the splash delay. Back on the UI
 * thread, it opens the detail screen for the loaded file's first record, or the list screen when
 * nothing was loaded, and then finishes itself.
 */
package com.lenovo.diagnostics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.lenovo.diagnostics.data.DiagnosticRecord;
import com.lenovo.diagnostics.data.DiagnosticsFile;
import com.lenovo.diagnostics.data.DiagnosticsFileMonitorService;
import com.lenovo.diagnostics.data.DiagnosticsStore;

import java.io.File;
import java.io.InputStream;

public class StartupActivity extends Activity {
	private static long splashDelayMs = 1800;

	/**
	 * Hash code of the first record of an opened file. It is written in doInBackground and read in
	 * onPostExecute; null means the list screen opens.
	 */
	private Integer detailId;

	/**
	 * Reads the display name column from the first row the provider returns and reduces it to a
	 * base name; returns null when that column is absent.
	 */
	private String queryDisplayName(ContentResolver cr, Uri uri) {
	    Cursor c = cr.query(uri, null, null, null, null);
	    try {
	        c.moveToFirst();
	        int id = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	        if (id >= 0) {
	            return baseName(c.getString(id));
	        }
	        return null;
	    } finally {
	        c.close();
	    }
	}

	/**
	 * Keeps only the last path element, so "a/b/log.txt" becomes "log.txt", and gives null for an
	 * empty name, "." or "..". The name passed on for the saved file therefore holds no directory
	 * parts.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			return null;
		}
		return base;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		startService(new Intent(this, DiagnosticsFileMonitorService.class));

		new AsyncTask<String, Void, Void>() {
			File importedFile;

			protected Void doInBackground(String... sources) {
				try {
					// With false, the defaults from R.xml.preferences are applied only if they
					// have never been applied before, so details_sort_order has a value before
					// onPostExecute parses it.
					PreferenceManager.setDefaultValues(StartupActivity.this, R.xml.preferences, false);


					detailId = null;
					Intent newIntent = getIntent();
					if (newIntent.getAction().compareTo(Intent.ACTION_VIEW) == 0) {
						Uri uri = newIntent.getData();
						String scheme = newIntent.getScheme();
						DiagnosticsFile newFile = null;
						if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
							ContentResolver cr = getContentResolver();
							String newName = queryDisplayName(cr, newIntent.getData());
						    InputStream is = cr.openInputStream(uri);
						    importedFile = DiagnosticsFileMonitorService.saveStreamToFile(is, newName);
						    // short pause, so the monitor may load the saved file first; loadFile then
						    // gives its instance, or loads it when the monitor has not yet started
						    Thread.sleep(300);
						    newFile = DiagnosticsStore.getInstance().loadFile(importedFile);
						} else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
							newFile = DiagnosticsStore.getInstance().loadFile(new File(uri.getPath()));
						}
						if (newFile != null) {
							DiagnosticRecord rec = newFile.getRecords().get(0);
							detailId = rec.hashCode();
						}
					} else {
						Thread.sleep(splashDelayMs);

					}
				} catch (Exception e) {
					// Any failure is only printed. Because detailId is assigned last, a failure
					// leaves it null and the app still leaves the splash for the list screen.
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				if (importedFile != null) {
					Toast.makeText(StartupActivity.this, String.format(getResources().getString(R.string.file_saved_as), importedFile.getName()), Toast.LENGTH_SHORT).show();
				}
				Intent i = null;
				if (detailId != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StartupActivity.this);
					int detailsSortOrder = Integer.parseInt(preferences.getString("details_sort_order", null));
					if (detailsSortOrder < 2) {
						i = new Intent(StartupActivity.this,
								DiagnosticsDetailBySeverityActivity.class);
					} else {
						i = new Intent(StartupActivity.this,
								DiagnosticsDetailByDateActivity.class);
					}
					i.putExtra("_id", detailId);

				} else {
					i = new Intent(StartupActivity.this,
							DiagnosticsListActivity.class);
				}
				startActivity(i);
				finish();
			}
			}.execute();
	}
}
