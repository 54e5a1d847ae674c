package com.lenovo.diagnostics;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose the details view and its order, kept in "details_sort_order".
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
