/*
 * Checks LogFile's parsing of TDF data written by the Tdf builder, and DiagnosticsStore's file
 * loading. fourRecords builds the same four-record file for every test, with one, three, one and
 * two entries. The tests compare each record's header fields and each entry's code and date, read
 * a file cut short inside an entry, and check that the store turns away non-TDF names and returns
 * the same object when a file is loaded twice.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lenovo.diagnostics.data.DiagnosticRecord;
import com.lenovo.diagnostics.data.DiagnosticsFile;
import com.lenovo.diagnostics.data.DiagnosticsStore;
import com.lenovo.diagnostics.data.LogFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Entry stamps are twelve digits, two per field from year to second; the fourth record's last
	 * entry falls in the year after its header, so entry dates cannot come from the record.
	 */
	private Tdf fourRecords() {
		return new Tdf()
				.record("2024/01/02 03:04:05.", "30A4CTO1WW", "SN0001").entry("240102030000", "P100")
				.record("2024/02/03 04:05:06.", "30A8CTO1WW", "SN0002").entry("240203040000", "S005")
						.entry("240203040102", "N000").entry("240203040203", "B057")
				.record("2024/03/04 05:06:07.", "30A6CTO1WW", "SN0003").entry("240304050000", "T110")
				.record("2024/12/31 23:59:58.", "1234", "SN0004").entry("241231235959", "F430")
						.entry("250101000001", "P231");
	}

	@Test
	public void readsEveryRecordOfAFile() throws Exception {
		List<DiagnosticRecord> records = new LogFile(fourRecords().writeTo(folder.newFile("a.TDF"))).getRecords();

		assertEquals(4, records.size());
		String[][] headers = {{"2024-01-02 03:04:05", "30A4CTO1WW", "SN0001"}, {"2024-02-03 04:05:06", "30A8CTO1WW", "SN0002"},
				{"2024-03-04 05:06:07", "30A6CTO1WW", "SN0003"}, {"2024-12-31 23:59:58", "1234", "SN0004"}};
		for (int i = 0; i < 4; i++) {
			DiagnosticRecord record = records.get(i);
			// Header timestamps keep their seconds, and the trailing "." of the written form is
			// not part of the parsed time.
			assertEquals(Arrays.asList(headers[i]), Arrays.asList(format.format(record.getTimestamp()), record.getMachineType(), record.getSerial()));
		}
		assertEquals(Arrays.asList(1, 3, 1, 2), Arrays.asList(records.get(0).getEntries().size(), records.get(1).getEntries().size(),
				records.get(2).getEntries().size(), records.get(3).getEntries().size()));
		assertEquals("B057", records.get(1).getEntries().get(2).getCode());
		// Each entry's time comes from its own stamp: "240203040203" gives 04:02:03, not the
		// header's 04:05:06.
		assertEquals("2024-02-03 04:02:03", format.format(records.get(1).getEntries().get(2).getDate()));
		assertEquals("P231", records.get(3).getEntries().get(1).getCode());
		assertEquals("2025-01-01 00:00:01", format.format(records.get(3).getEntries().get(1).getDate()));
	}

	@Test
	public void keepsTheRecordsBeforeACut() throws Exception {
		byte[] whole = fourRecords().bytes();
		File cut = folder.newFile("cut.TDF");
		try (FileOutputStream out = new FileOutputStream(cut)) {
			// ends 8 bytes into the fourth record's second entry
			out.write(whole, 0, whole.length - 8);
		}
		// A truncated trailing entry is dropped without losing any earlier record or entry.
		List<DiagnosticRecord> records = new LogFile(cut).getRecords();

		assertEquals(4, records.size());
		assertEquals(3, records.get(1).getEntries().size());
		assertEquals(1, records.get(3).getEntries().size());
		// The fourth record keeps its complete first entry, F430, and loses the cut P231.
		assertEquals("F430", records.get(3).getEntries().get(0).getCode());
	}

	@Test
	public void storeLoadsOnlyTdfFilesAndEachOnce() throws Exception {
		DiagnosticsStore store = DiagnosticsStore.getInstance();
		store.clearAll();
		// The lower-case ".tdf" name is accepted, while "b.txt" holding the same bytes gets null
		// from loadFile.
		File tdf = fourRecords().writeTo(folder.newFile("b.tdf"));
		File other = fourRecords().writeTo(folder.newFile("b.txt"));

		assertNull(store.loadFile(other));
		DiagnosticsFile loaded = store.loadFile(tdf);
		// A second load of the same path returns the object already held, and the record count
		// stays at four, not eight.
		assertSame(loaded, store.loadFile(tdf));
		assertEquals(4, store.getRecords().size());
		// findFile looks a loaded file up by its absolute path.
		assertSame(loaded, store.findFile(tdf.getAbsolutePath()));
	}
}
