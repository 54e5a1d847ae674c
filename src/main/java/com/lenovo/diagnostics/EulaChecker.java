/*
 * Shows an end-user licence dialog, with the text loaded into a WebView from the eula_url string,
 * once per app version code until the user accepts it. Acceptance is recorded in the default
 * shared preferences under the prefix plus the version code, so a new version code shows the
 * dialog again. Cancelling finishes the calling activity.
 */
package com.lenovo.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class EulaChecker {
	private Activity activity;
	private String eulaKeyPrefix = "appeula";

	public EulaChecker(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Looks up this app's own package info; on NameNotFoundException it prints the stack trace and
	 * returns null.
	 */
	private PackageInfo getPackageInfo2() {
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Shows the EULA dialog once per app version until it has been accepted.
	 */
	public void showEulaIfNeeded() {
		
		final PackageInfo packageInfo = getPackageInfo2();
		// For example, version code 12 gives the key appeula12.
		final String eulaKey = eulaKeyPrefix + packageInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		if (!hasBeenShown) {
			// The screen is locked to portrait while the dialog is up; both buttons restore sensor
			// orientation.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			View view = activity.getLayoutInflater().inflate(R.layout.eula, null);
			TextView v = (TextView) view.findViewById(R.id.title);
			WebView wv = (WebView) view.findViewById(R.id.content);
			v.setText(activity.getString(R.string.app_name) + " v" + packageInfo.versionName);
			String url = activity.getResources().getString(R.string.eula_url);
			wv.loadUrl(url);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(view).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(eulaKey, true);
					// commit writes synchronously, so the flag is stored before the dialog closes.
					editor.commit();
					dialog.dismiss();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}

			});

			builder.create().show();
		}
	}
}
