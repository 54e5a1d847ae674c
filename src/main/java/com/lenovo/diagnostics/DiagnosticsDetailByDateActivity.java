/*
 * Shows one stored record's entries as a flat list whose date order comes from the shared
 * preferences and can be flipped from the options menu. onCreate builds the adapter before the
 * framework creates the menu, so onCreateOptionsMenu and onOptionsItemSelected can read and flip
 * the adapter's order while keeping sortMenuItem's title and the saved preference in step.
 */
package com.lenovo.diagnostics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.lenovo.diagnostics.data.DiagnosticDetailAdapter;
import com.lenovo.diagnostics.data.DiagnosticsStore;

/**
 * One record's entries in a single list by date. The record is found by the hashCode passed as
 * "_id". Even "details_sort_order" values mean newest first.
 */
public class DiagnosticsDetailByDateActivity extends Activity {

	private DiagnosticDetailAdapter adapter;
	private MenuItem sortMenuItem;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.diagnostics_detail_by_date);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		ListView theList = (ListView) findViewById(R.id.listView1);
		// Odd preference values make the list ascending: the default "3" gives 3 % 2 == 1, oldest
		// first, while "2" gives newest first. A missing extra looks up hash 0, and a value that
		// is not a number makes parseInt throw.
		adapter = new DiagnosticDetailAdapter(this, DiagnosticsStore.getInstance().findRecordByHash(getIntent().getIntExtra("_id", 0)),
				Integer.parseInt(preferences.getString("details_sort_order", "3")) % 2 == 1);
		theList.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.diagnostics_detail, menu);
		sortMenuItem = menu.findItem(R.id.detail_sort);
		sortMenuItem.setTitle(adapter.isAscending() ? R.string.sort_date_down : R.string.sort_date_up);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.detail_sort) {
			// toggleSortOrder returns the order before the flip.
			boolean wasAscending = adapter.toggleSortOrder();
			sortMenuItem.setTitle(wasAscending ? R.string.sort_date_up : R.string.sort_date_down);
			// After a flip from ascending the list is newest first, saved as the even "2";
			// otherwise the odd "3" is saved, so the next onCreate restores the same order.
			preferences.edit().putString("details_sort_order", wasAscending ? "2" : "3").apply();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
