/*
 * Drives the two detail screens, and the setting that picks between them, under Robolectric. setUp
 * empties the shared store and writes one record with four entries to a fixed file. open loads
 * that file and passes the record's hashCode as "_id", the key both screens look it up by. Each
 * test reads back the texts Host lays out, taps the sort item through the sort helper, and checks
 * the new order and the value saved under "details_sort_order".
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.diagnostics.data.DiagnosticRecord;
import com.lenovo.diagnostics.data.DiagnosticsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private final File file = new File(Environment.getExternalStorageDirectory(), "_lvdiags/DETAIL.TDF");

	@Before
	public void setUp() throws Exception {
		DiagnosticsStore.getInstance().clearAll();
		// Entries are written out of time order (10:05, 10:00, 10:20, 10:10), so each screen's
		// sorting, not the file order, decides what is shown.
		new Tdf().record("2024/03/05 10:00:00.", "30A4", "SN0001").entry("240305100500", "S005")
				.entry("240305100000", "P100").entry("240305102000", "S006").entry("240305101000", "N000")
				.writeTo(file);
	}

	private Activity open(Class<? extends Activity> screen) {
		// The hash only matches if loadFile hands back the already-loaded records on a repeat
		// load, which LogFileTest checks as the same DiagnosticsFile.
		DiagnosticRecord record = DiagnosticsStore.getInstance().loadFile(file).getRecords().get(0);
		return Host.open(new Intent(context, screen).putExtra("_id", record.hashCode()));
	}

	/**
	 * The title is checked before the tap and names the order in force before flipping; the stored
	 * value read afterwards is the one the tap wrote.
	 */
	private void sort(Activity screen, Menu menu, String title, String stored) {
		assertEquals(title, menu.findItem(R.id.detail_sort).getTitle().toString());
		screen.onOptionsItemSelected(menu.findItem(R.id.detail_sort));
		Host.idle();
		assertEquals(stored, preferences.getString("details_sort_order", null));
	}

	@Test
	public void tapOpensTheRecordByTheChosenView() {
		Activity list = DiagnosticsListTest.startList();
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		Host.shown(rows);
		shadowOf(rows).performItemClick(0);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(DiagnosticsDetailByDateActivity.class.getName(), details.getComponent().getClassName());
		// The list passes the tapped record's hashCode, the same key open builds by hand.
		assertEquals(DiagnosticsStore.getInstance().getRecords().get(0).hashCode(), details.getIntExtra("_id", 0));

		// The settings item opens the screen that sets the view; by severity is then opened.
		list.onOptionsItemSelected(Host.menu(list).findItem(R.id.settings));
		PreferenceActivity settings = (PreferenceActivity) Host.open(shadowOf(list).getNextStartedActivity());
		ListPreference view = (ListPreference) settings.findPreference("details_sort_order");
		assertEquals("3", view.getValue());
		// Clicking the preference row opens its choice dialog; picking the first choice stores
		// "0", after which the same list row starts the severity screen instead of the date
		// screen.
		shadowOf(settings.getListView()).performItemClick(0);
		Host.idle();
		android.app.AlertDialog choices = (android.app.AlertDialog) view.getDialog();
		shadowOf(choices.getListView()).performItemClick(0);
		Host.idle();
		assertEquals("0", preferences.getString("details_sort_order", null));
		shadowOf(rows).performItemClick(0);
		assertEquals(DiagnosticsDetailBySeverityActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bySeverityGroupsEntriesAndFlipsTheirOrder() {
		// commit writes before the screen opens, so its onCreate reads "0": even, newest first
		// within each group.
		preferences.edit().putString("details_sort_order", "0").commit();
		Activity screen = open(DiagnosticsDetailBySeverityActivity.class);
		// All groups show expanded, and within Catastrophic S006 at 10:20 comes before S005 at
		// 10:05.
		assertEquals("Catastrophic\nSVP code S006\n2024-03-05 10:20:00\nSVP code S005\n2024-03-05 10:05:00\n"
				+ "Warning\nPSU code P100\n2024-03-05 10:00:00\nInfo\nSVP code N000\n2024-03-05 10:10:00\n",
				Host.shown(screen.findViewById(R.id.expandableListView1)));

		// Newest first shows "Date: newest first"; the flip stores "1", odd, which is oldest first
		// on this screen.
		sort(screen, Host.menu(screen), "Date: newest first", "1");
		assertEquals("Catastrophic\nSVP code S005\n2024-03-05 10:05:00\nSVP code S006\n2024-03-05 10:20:00\n"
				+ "Warning\nPSU code P100\n2024-03-05 10:00:00\nInfo\nSVP code N000\n2024-03-05 10:10:00\n",
				Host.shown(screen.findViewById(R.id.expandableListView1)));
		// A freshly built menu takes its title from the adapter's flipped order.
		assertEquals("Date: oldest first", Host.menu(screen).findItem(R.id.detail_sort).getTitle().toString());
	}

	@Test
	public void byDateListsEntriesWithIconsAndFlipsTheirOrder() {
		// No order was stored in this test, so the default "3" gives oldest first.
		Activity screen = open(DiagnosticsDetailByDateActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		assertEquals("PSU code P100\n2024-03-05 10:00:00\nSVP code S005\n2024-03-05 10:05:00\n"
				+ "SVP code N000\n2024-03-05 10:10:00\nSVP code S006\n2024-03-05 10:20:00\n", Host.shown(list));
		// Icons follow each entry's severity in shown order: P100 warn, S005 crit, N000 info, S006
		// crit.
		int[] icons = {R.drawable.warn, R.drawable.crit, R.drawable.info, R.drawable.crit};
		for (int i = 0; i < icons.length; i++) {
			TextView message = (TextView) list.getChildAt(i).findViewById(R.id.textView2);
			// Index 0 of getCompoundDrawables is the left drawable, and the shadow reports the
			// resource it was created from.
			assertEquals(icons[i], shadowOf(message.getCompoundDrawables()[0]).getCreatedFromResId());
		}

		Menu menu = Host.menu(screen);
		// Ascending shows "Date: oldest first"; the flip stores "2", which is even and therefore
		// newest first.
		sort(screen, menu, "Date: oldest first", "2");
		assertEquals("SVP code S006\n2024-03-05 10:20:00\nSVP code N000\n2024-03-05 10:10:00\n"
				+ "SVP code S005\n2024-03-05 10:05:00\nPSU code P100\n2024-03-05 10:00:00\n", Host.shown(list));
		// The same menu object is reused, so the tap changed its item's title in place.
		assertEquals("Date: newest first", menu.findItem(R.id.detail_sort).getTitle().toString());
	}
}
