/*
 * Tests the record list screen, started the way the launcher starts the app. setUp clears the
 * store and writes three records across two files in "_lvdiags": one record in ONE.TDF and two in
 * TWO.TDF. startList goes through StartupActivity and the EULA dialog and is reused by
 * DetailScreensTest; serials reads the serial shown on each row. The tests cover the empty view
 * following store changes, flipping and restoring the list order, the privacy item, and confirmed
 * deletion, which removes a file only with its last record.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.diagnostics.data.DiagnosticsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsListTest {
	private final File base = new File(Environment.getExternalStorageDirectory(), "_lvdiags");
	private File one;
	private File two;

	@Before
	public void setUp() throws Exception {
		DiagnosticsStore.getInstance().clearAll();
		one = new Tdf().record("2024/01/02 03:04:05.", "30A4CTO1WW", "SN0001").entry("240102030000", "P100")
				.writeTo(new File(base, "ONE.TDF"));
		two = new Tdf().record("2024/05/06 07:08:09.", "1234", "SN0002").entry("240506070000", "S005")
				.record("2023/05/06 07:08:09.", "30A8", "SN0003").entry("230506070000", "S005")
				.writeTo(new File(base, "TWO.TDF"));
	}

	/** Starts the app as the launcher does and accepts the EULA. */
	static Activity startList() {
		Activity list = Host.start(Host.launcherIntent());
		// Presses the positive button of the latest alert, the EULA shown on start; idle then runs
		// the work the press posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		return list;
	}

	static String shown(Activity activity) {
		return Host.shown(activity.findViewById(R.id.listView1));
	}

	@Test
	public void rowsFollowTheStore() {
		// Files outside the watched folders load only when the test loads them.
		File later = new File(Environment.getExternalStorageDirectory(), "other/ONE.TDF");
		// Moving ONE.TDF out of "_lvdiags" and deleting TWO.TDF leaves nothing to load at start,
		// so the empty view shows.
		later.getParentFile().mkdirs();
		one.renameTo(later);
		two.delete();
		Activity activity = startList();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());

		// Loading by hand outside the watched folders fills the store; Host.idle lets the list
		// pick up the change before its rows are read.
		DiagnosticsStore.getInstance().loadFile(later);
		Host.idle();
		assertEquals("TSP900 (30A4CTO1WW)\nS/N: SN0001\nONE.TDF, record 1\n2024-01-02 03:04:05\n", shown(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.emptyList).getVisibility());

		// Removing the only record empties the list and shows the empty view again.
		DiagnosticsStore.getInstance().removeRecord(DiagnosticsStore.getInstance().getRecords().get(0));
		Host.idle();
		assertEquals("", shown(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyList).getVisibility());
	}

	@Test
	public void sortItemFlipsOrderAndIsRestored() {
		Activity activity = startList();
		// The default order is oldest first by record timestamp: SN0003's record is a year older
		// than SN0002's, and SN0001 falls between them.
		assertEquals("SN0003 SN0001 SN0002", serials(activity));

		Menu menu = Host.menu(activity);
		assertEquals("Date: oldest first", menu.findItem(R.id.list_sort).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(R.id.list_sort));
		Host.idle();
		assertEquals("SN0002 SN0001 SN0003", serials(activity));
		assertEquals("Date: newest first", menu.findItem(R.id.list_sort).getTitle().toString());
		// The flip is saved as "1" under "list_sort_order", which a new list screen reads back.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("list_sort_order", null));

		// A second list screen restores both the flipped order and the title from that preference.
		Activity again = Host.open(new Intent(activity, DiagnosticsListActivity.class));
		assertEquals("SN0002 SN0001 SN0003", serials(again));
		assertEquals("Date: newest first", Host.menu(again).findItem(R.id.list_sort).getTitle().toString());
	}

	private static String serials(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		shown(activity);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// subSequence(5, 11) cuts the six-character serial out of a label such as "S/N:
			// SN0001".
			sb.append(((TextView) list.getChildAt(i).findViewById(R.id.serial)).getText().subSequence(5, 11)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void privacyItemOpensThePolicy() {
		Activity activity = startList();
		activity.onOptionsItemSelected(Host.menu(activity).findItem(R.id.privacy));
		// The privacy item starts an ACTION_VIEW intent for a web page rather than a screen of the
		// app.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.vendor.example/privacy/software/us/en/"), view.getData());
	}

	@Test
	public void longPressAsksBeforeDeleting() {
		Activity activity = startList();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		shown(activity);

		// Cancel keeps the record.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Host.idle();
		// The long press posts a confirmation titled with delete_item; its negative button leaves
		// all three rows.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.delete_item), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(3, list.getCount());

		// OK on the file's last record deletes the file; OK on one of two keeps it.
		for (int i = 0; i < 2; i++) {
			// Each pass picks a TWO.TDF record: row 0 unless it is SN0001 from ONE.TDF, else row
			// 1. In oldest-first order the first pass deletes SN0003 and the second deletes
			// SN0002, so TWO.TDF survives the first OK and is gone after the second.
			int pos = serials(activity).split(" ")[0].equals("SN0001") ? 1 : 0;
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
			Host.idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
			assertEquals(2 - i, list.getCount());
			assertEquals(i == 1, !two.exists());
		}
		// ONE.TDF still holds its single record, so it is kept.
		assertTrue(one.exists());
		assertFalse(two.exists());
	}
}
