/*
 * Tests opening a .TDF file through ACTION_VIEW, started via Host.start. A file URI opens
 * DiagnosticsDetailByDateActivity on the file's first record. A content URI from another app's
 * provider is first copied into the _lvdiags folder on external storage, and a toast names the
 * saved file. That file takes the last part of the provider's display name or, if that name is
 * taken, the next free DIAGnnnn.TDF name. setUp clears the DiagnosticsStore singleton and writes
 * the two-record file that both the file URI and the provider read.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.lenovo.diagnostics.data.DiagnosticsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
	/**
	 * Folder that content URIs are saved into; the tests check the copies here by name and by
	 * length.
	 */
	private final File base = new File(Environment.getExternalStorageDirectory(), "_lvdiags");
	/**
	 * Static so the provider, which Robolectric creates rather than the test, can reach the file
	 * written in setUp.
	 */
	private static File shared;

	/** Another app's provider: a display name with a folder in it, and the file's bytes. */
	public static class OtherApp extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			// The display name carries a folder, yet the copy is expected as REMOTE.TDF, so only
			// the last path segment names it.
			cursor.addRow(new Object[] {"logs/REMOTE.TDF"});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the same bytes the file URI test reads, so comparing lengths with shared
			// shows the whole file was copied.
			return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The store is a singleton that outlives each test; clearing it keeps records from earlier
		// tests out of the lookups.
		DiagnosticsStore.getInstance().clearAll();
		// Two records, so the screen must show the first, SN0001 with P100, and not SN0002 with
		// S005.
		shared = new Tdf().record("2024/03/05 10:00:00.", "30A4", "SN0001").entry("240305100000", "P100")
				.record("2024/03/06 10:00:00.", "30A4", "SN0002").entry("240306100000", "S005")
				.writeTo(new File(Environment.getExternalStorageDirectory(), "Download/REMOTE.TDF"));
	}

	private void assertShowsFirstRecord(Activity details) {
		assertTrue(details instanceof DiagnosticsDetailByDateActivity);
		// The details screen gets its record as a hash in the "_id" extra, with 0 if the extra is
		// absent.
		assertEquals("SN0001", DiagnosticsStore.getInstance().findRecordByHash(details.getIntent().getIntExtra("_id", 0)).getSerial());
		// The one entry of the first record is shown as its code and its BCD time 240305100000,
		// rendered as 2024-03-05 10:00:00.
		assertEquals("PSU code P100\n2024-03-05 10:00:00\n", Host.shown(details.findViewById(R.id.listView1)));
	}

	@Test
	public void fileUriOpensItsFirstRecord() {
		assertShowsFirstRecord(Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))));
	}

	@Test
	public void contentUriIsSavedUnderItsNameThenOpened() {
		Robolectric.setupContentProvider(OtherApp.class, "org.other.files");
		Activity details = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://org.other.files/7")));
		assertShowsFirstRecord(details);
		assertEquals("File saved as REMOTE.TDF", ShadowToast.getTextOfLatestToast());
		assertEquals(shared.length(), new File(base, "REMOTE.TDF").length());
	}

	@Test
	public void contentUriTakesTheNextFreeNameWhenItsOwnIsTaken() throws Exception {
		Robolectric.setupContentProvider(OtherApp.class, "org.other.files");
		base.mkdirs();
		// REMOTE.TDF and DIAG0000.TDF both exist, so the copy is expected to land on DIAG0001.TDF,
		// the next numbered name.
		new File(base, "REMOTE.TDF").createNewFile();
		new File(base, "DIAG0000.TDF").createNewFile();
		Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://org.other.files/7")));
		assertEquals("File saved as DIAG0001.TDF", ShadowToast.getTextOfLatestToast());
		assertEquals(shared.length(), new File(base, "DIAG0001.TDF").length());
	}
}
