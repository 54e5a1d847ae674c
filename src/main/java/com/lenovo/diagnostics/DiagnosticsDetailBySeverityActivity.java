package com.lenovo.diagnostics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.lenovo.diagnostics.data.DiagnosticsAdapter;
import com.lenovo.diagnostics.data.DiagnosticsStore;

/**
 * One record's entries grouped by severity. The record is found by the hashCode passed as "_id".
 * Even "details_sort_order" values mean newest first.
 */
public class DiagnosticsDetailBySeverityActivity extends Activity {

	private DiagnosticsAdapter adapter;
	private MenuItem sortMenuItem;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.diagnostics_detail_by_severity);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final ExpandableListView theList = (ExpandableListView) findViewById(R.id.expandableListView1);
		adapter = new DiagnosticsAdapter(this, DiagnosticsStore.getInstance().findRecordByHash(getIntent().getIntExtra("_id", 0)),
				Integer.parseInt(preferences.getString("details_sort_order", "3")) % 2 == 0);
		theList.setAdapter(adapter);

		// The adapter groups its entries later, on the looper, so the groups are expanded each
		// time they are rebuilt.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					theList.expandGroup(i);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.diagnostics_detail, menu);
		sortMenuItem = menu.findItem(R.id.detail_sort);
		sortMenuItem.setTitle(adapter.isNewestFirst() ? R.string.sort_date_up : R.string.sort_date_down);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.detail_sort) {
			// toggleSortOrder returns the order before the flip.
			boolean wasNewestFirst = adapter.toggleSortOrder();
			sortMenuItem.setTitle(wasNewestFirst ? R.string.sort_date_down : R.string.sort_date_up);
			preferences.edit().putString("details_sort_order", wasNewestFirst ? "1" : "0").apply();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
