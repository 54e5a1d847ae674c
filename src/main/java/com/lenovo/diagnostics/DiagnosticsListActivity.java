/*
 * Main screen listing the records held by the shared DiagnosticsStore, kept in step with it by a
 * data-set observer registered in onCreate and removed in onDestroy. A tap opens a detail screen
 * chosen by the details_sort_order preference. A long press asks for deletion through
 * DeleteConfirmDialog, whose callback removes the record from the store. The options menu flips
 * the list's date order and saves it as list_sort_order.
 */
package com.lenovo.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lenovo.diagnostics.data.DiagnosticsListAdapter;
import com.lenovo.diagnostics.data.DiagnosticsStore;

import java.util.List;
import java.util.Stack;

public class DiagnosticsListActivity extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, DeleteConfirmDialog.DeleteListener {

	private DiagnosticsListAdapter listAdapter;
	private DiagnosticsStore repository;
	private DataSetObserver changeObserver;
	private MenuItem sortMenuItem;
	private SharedPreferences preferences;
	private static final Uri privacyPolicyUri = Uri.parse("http://www.vendor.example/privacy/software/us/en/");

	/**
	 * Builds a chooser for the given intent that offers only the apps able to handle mail.
	 */
	public static Intent createMailChooser(Context context, Intent target, CharSequence chooserTitle) {
		// Each activity able to handle a mailto SENDTO gets its own copy of target pinned to its
		// package. The first copy becomes the chooser's main intent and the rest go into
		// EXTRA_INITIAL_INTENTS. With three mail apps A, B and C, the chooser wraps A's copy and
		// lists B and C as extras. With none, the chooser wraps target unrestricted.
		Intent sendIntent;
		Stack<Intent> targetedShareIntents = new Stack<Intent>();
		Intent mailResolverIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(mailResolverIntent, 0);
		for (ResolveInfo resolveInfo : resInfo) {
			Intent targetedShareIntent = new Intent(target);
			String packageName = resolveInfo.activityInfo.packageName;
			targetedShareIntent.setPackage(packageName);
			targetedShareIntents.add(targetedShareIntent);
		}
		if (!targetedShareIntents.isEmpty()) {
			sendIntent = Intent.createChooser(targetedShareIntents.remove(0), chooserTitle);
			sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
		} else {
			sendIntent = Intent.createChooser(target, chooserTitle);
		}
		return sendIntent;
	}

	@Override
	public void delete(int pos, long id) {
		// The item id is taken as a record hash code narrowed to int, the same key StartupActivity
		// derives from hashCode and the detail screens receive as _id; pos is not used here.
		repository.removeRecord(repository.findRecordByHash((int) id));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diagnostics_list);

		EulaChecker eulaChecker = new EulaChecker(this);
		eulaChecker.showEulaIfNeeded();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		ListView theList = (ListView) findViewById(R.id.listView1);
		theList.setEmptyView(findViewById(R.id.emptyList));
		repository = DiagnosticsStore.getInstance();

		// A stored "1" means newest first; any other value, including the default "0", means
		// oldest first. onOptionsItemSelected writes back these same two strings.
		listAdapter = new DiagnosticsListAdapter(this, repository, "1".equals(preferences.getString("list_sort_order", "0")));
		theList.setAdapter(listAdapter);
		theList.setOnItemClickListener(this);
		theList.setOnItemLongClickListener(this);

		changeObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Redraws the list whenever the store reports a change, including the removal made
				// by delete().
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() { }
		};

		repository.registerObserver(changeObserver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.diagnostics_list, menu);
		sortMenuItem = menu.findItem(R.id.list_sort);
		sortMenuItem.setTitle(listAdapter.isNewestFirst() ? R.string.sort_date_up : R.string.sort_date_down);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerObserver in onCreate; without it the store would keep calling into
		// this destroyed activity's adapter.
		repository.unregisterObserver(changeObserver);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Intent i;

		int detailsSortOrder = Integer.parseInt(preferences.getString("details_sort_order", null));
		// Values below 2 open the by-severity view and 2 or above the by-date view; for example
		// "1" goes to severity and "3" goes to date.
		if (detailsSortOrder < 2) {
			i = new Intent(DiagnosticsListActivity.this, DiagnosticsDetailBySeverityActivity.class);
		} else {
			i = new Intent(DiagnosticsListActivity.this, DiagnosticsDetailByDateActivity.class);

		}
		i.putExtra("_id", (int)id);

		startActivity(i);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int pos, long id) {

		DeleteConfirmDialog dlg = DeleteConfirmDialog.newInstance(pos, id);
		dlg.show(getFragmentManager(), "dialog");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.list_sort:
			// Each branch toggles the adapter, sets the menu title to the other direction and
			// persists the new order, so the next onCreate starts the same way.
			if (listAdapter.isNewestFirst()) {
				listAdapter.toggleSortOrder();
				sortMenuItem.setTitle(R.string.sort_date_down);
				SharedPreferences.Editor editor = preferences.edit();
			    editor.putString("list_sort_order", "0");
			    editor.apply();
			} else {
				listAdapter.toggleSortOrder();
				sortMenuItem.setTitle(R.string.sort_date_up);
				SharedPreferences.Editor editor = preferences.edit();
			    editor.putString("list_sort_order", "1");
			    editor.apply();
			}

			return true;
		case R.id.privacy:
			startActivity(new Intent(Intent.ACTION_VIEW, privacyPolicyUri));
			return true;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
