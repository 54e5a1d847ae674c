/*
 * Tests DiagnosticsFileMonitorService as StartupActivity starts it. TDF files appearing under
 * external storage are moved into "_lvdiags", loaded into the shared store, and announced with a
 * notification and a vibration; deleting a moved file drops its records. setUp clears the store,
 * creates "lenovo" and leaves one record in _lvdiags/OLD.TDF, so each start first waits for that
 * preloaded count. Because the service works in the background, the tests wait with Host.idleUntil
 * on record counts or files. The API 24 test swaps in a MediaStore provider and checks the content
 * observer and the 30-second poll.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import com.lenovo.diagnostics.data.DiagnosticRecord;
import com.lenovo.diagnostics.data.DiagnosticsFileMonitorService;
import com.lenovo.diagnostics.data.DiagnosticsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderMonitorTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File root = Environment.getExternalStorageDirectory();
	private final File base = new File(root, "_lvdiags");
	private final DiagnosticsStore store = DiagnosticsStore.getInstance();

	@Before
	public void setUp() throws Exception {
		store.clearAll();
		// Creates "lenovo" so tests can later drop a file into it for the monitor to find.
		new File(root, "lenovo").mkdirs();
		tdf("SN0000").writeTo(new File(base, "OLD.TDF"));
	}

	private static Tdf tdf(String serial) {
		// Every file from this helper starts with one record holding a P100 entry; only the serial
		// differs, and further records can be chained on.
		return new Tdf().record("2024/03/05 10:00:00.", "30A9", serial).entry("240305100000", "P100");
	}

	/** Starts the monitor as StartupActivity asks, and waits until the files already there are loaded. */
	private DiagnosticsFileMonitorService startMonitor(int loaded) {
		Robolectric.buildActivity(StartupActivity.class, Host.launcherIntent()).create();
		DiagnosticsFileMonitorService service = Host.startRequestedService();
		// Waiting for the preloaded count means later counts measure only files added afterwards.
		Host.idleUntil(() -> store.getRecords().size() == loaded);
		return service;
	}

	private List<String> serials() {
		StringBuilder sb = new StringBuilder();
		for (DiagnosticRecord record : store.getRecords()) {
			sb.append(record.getSerial()).append(' ');
		}
		// One serial per record in store order; an empty store would give [""] rather than an
		// empty list, because "".split(" ") returns one empty string.
		return List.of(sb.toString().trim().split(" "));
	}

	@Test
	public void newFilesMoveInLoadAndNotify() throws Exception {
		startMonitor(1);
		// NEW.TDF at the storage root holds two records, SN0001 and SN0002, so the count rises
		// from 1 to 3 once it is moved and loaded.
		tdf("SN0001").record("2024/03/06 10:00:00.", "30A4", "SN0002").entry("240306100000", "S005").writeTo(new File(root, "NEW.TDF"));
		Host.idleUntil(() -> store.getRecords().size() == 3);
		assertFalse(new File(root, "NEW.TDF").exists());
		assertEquals(List.of("SN0000", "SN0001", "SN0002"), serials());

		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DiagnosticsFileMonitorService.NOTIFICATION_ID);
		assertEquals("New diagnostics record", shadowOf(shown).getContentTitle().toString());
		// The notification names the file's last record, SN0002.
		assertEquals("TSP900 S/N SN0002", shadowOf(shown).getContentText().toString());
		// The content intent holds a back stack: the list screen under the date-detail screen for
		// that record, keyed by its hashCode.
		Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
		assertEquals(DiagnosticsListActivity.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(DiagnosticsDetailByDateActivity.class.getName(), stack[1].getComponent().getClassName());
		assertEquals(store.getRecords().get(2).hashCode(), stack[1].getIntExtra("_id", 0));
		// The Vibrator shadow records the length of the last vibration: 200 ms.
		assertEquals(200L, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		tdf("SN0003").writeTo(new File(root, "lenovo/OTHER.TDF"));
		// A file under "lenovo" is moved into "_lvdiags" keeping its name, and its record is
		// added.
		Host.idleUntil(() -> new File(base, "OTHER.TDF").exists() && store.getRecords().size() == 4);

		// Deleting the moved NEW.TDF drops both of its records, leaving SN0000 and SN0003.
		new File(base, "NEW.TDF").delete();
		Host.idleUntil(() -> store.getRecords().size() == 2);
		assertEquals(List.of("SN0000", "SN0003"), serials());
	}

	@Test
	public void duplicateIsRenamedToTheNextFreeName() throws Exception {
		// DIAG0000.TDF is in place before the service starts, so two records preload.
		tdf("SN0009").writeTo(new File(base, "DIAG0000.TDF"));
		startMonitor(2);
		// OLD.TDF.DUP clashes with the existing OLD.TDF; it is stored under the next free name,
		// which skips the taken DIAG0000.TDF and lands on DIAG0001.TDF.
		tdf("SN0001").writeTo(new File(root, "OLD.TDF.DUP"));
		Host.idleUntil(() -> new File(base, "DIAG0001.TDF").exists() && store.getRecords().size() == 3);
		// The listing is sorted because File.list gives no order; besides the three TDF files the
		// folder must hold only lenovo.txt.
		assertEquals(List.of("DIAG0000.TDF", "DIAG0001.TDF", "OLD.TDF", "lenovo.txt"), List.of(base.list()).stream().sorted().toList());
	}

	@Test
	public void mediaStoreAndPollTakeOverOnApi24() throws Exception {
		// SDK_INT is forced to 24 so the service takes its MediaStore and polling path; the
		// finally block sets it back to 35 for other tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
		try {
			File elsewhere = tdf("SN0001").writeTo(new File(root, "Download/MEDIA.TDF"));
			MatrixCursor media = new MatrixCursor(new String[] {"_id", "_data", "date_modified"});
			// The single MediaStore row points at a file under Download, outside the watched
			// folders.
			media.addRow(new Object[] {1, elsewhere.getAbsolutePath(), 1700000000L});
			ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(media));
			DiagnosticsFileMonitorService service = startMonitor(1);

			// Notifying MEDIA_FILES_URI makes the service query the provider and load the file
			// that row names.
			context.getContentResolver().notifyChange(DiagnosticsFileMonitorService.MEDIA_FILES_URI, null);
			Host.idleUntil(() -> store.getRecords().size() == 2);

			tdf("SN0002").writeTo(new File(root, "lenovo/POLLED.TDF"));
			// Moving the looper clock 30 seconds lets the poll run and find POLLED.TDF under
			// "lenovo", which has no media row.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			Host.idleUntil(() -> store.getRecords().size() == 3);
			assertEquals(List.of("SN0000", "SN0001", "SN0002"), serials());
			assertTrue(new File(base, "POLLED.TDF").exists());

			// a second start keeps the one observer, and destroy removes it
			service.onStartCommand(null, 0, 2);
			ShadowContentResolver resolver = shadowOf(context.getContentResolver());
			assertEquals(1, resolver.getContentObservers(DiagnosticsFileMonitorService.MEDIA_FILES_URI).size());
			service.onDestroy();
			assertTrue(resolver.getContentObservers(DiagnosticsFileMonitorService.MEDIA_FILES_URI).isEmpty());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	/** The device's MediaStore, holding the given rows. */
	static class MediaStoreProvider extends OpenFileTest.OtherApp {
		private final MatrixCursor rows;

		MediaStoreProvider(MatrixCursor rows) {
			this.rows = rows;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return rows;
		}
	}
}
