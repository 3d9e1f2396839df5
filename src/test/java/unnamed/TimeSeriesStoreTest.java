/*
 * Exercises TimeSeriesStore end to end: samples go in by instance, attribute, time index and
 * timestamp, are read back, and exportData writes one text file per resource and counter under a
 * folder named after the period. Both plain and delta counters are checked, including the
 * carry-over of the last delta value across rollOver. The lower-level DataTable, SampleBuffer and
 * TableCell types are tested directly against the same rules for ranges, gaps and unset values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimeSeriesStoreTest {

	private static final long MINUTE = 60000L;
	private static final long START = 1767225600000L; // 2026-01-01 00:00:00 UTC
	/**
	 * Header every export file is expected to begin with; its fields match the ProbeMetaData built
	 * in store.
	 */
	private static final String META = "%meta\nprobe_id:p1\nprobe_type:LINUX\nprobe_site:site\nprobe_server:srv\nprobe_version:1.0\n";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Each test gets a fresh store folder from the temporary rule. The exports expect
	 * collection_interval 60 and 10 samples per row, which is the 600 passed here divided by the
	 * 60-second interval.
	 */
	private TimeSeriesStore store(int batchSize, AttributeDef... defs) throws Exception {
		Map<String, AttributeDef> attributes = new HashMap<String, AttributeDef>();
		for (AttributeDef def : defs)
			attributes.put(def.getName(), def);
		ProbeMetaData meta = new ProbeMetaData("p1", "LINUX", "site", "srv", "1.0", new ArrayList<ProbeFlag>());
		return new TimeSeriesStore(attributes, 600, temp.newFolder("store").getPath(), meta, batchSize);
	}

	/**
	 * The resource folder is the instance name up to '#', so res#a and res#b share the file
	 * res/cpu.txt.
	 */
	private String exported(File out, String period, String resource, String counter) throws Exception {
		File file = new File(out, "Perf_" + period + "/" + resource + "/" + counter + ".txt");
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Shared by both batch sizes, so stored and exported results must not depend on buffering.
	 */
	private void samplesAreStoredAndExported(int batchSize) throws Exception {
		TimeSeriesStore store = store(batchSize, new AttributeDef("cpu", MINUTE, -1, false, 2.0),
				new AttributeDef("util", MINUTE, 3, false, 1.0));
		int idx = store.getTimeIndex(START);
		assertEquals(idx, store.getTimeIndex(START));
		assertTrue(store.addSample("res#a", "cpu", idx, START, 1.5));
		assertTrue(store.addSample("res#a", "cpu", idx, START + MINUTE, 2.0));
		assertTrue(store.addSample("res#a", "cpu", idx, START + 3 * MINUTE, 4.25));
		assertTrue(store.addSample("res#b", "cpu", idx, START + 9 * MINUTE, 7));
		assertTrue(store.addSample("res#a", "util", idx, START + MINUTE, 75.5));
		// An index that getTimeIndex never returned is rejected, and reading it gives NaN.
		assertFalse(store.addSample("res#a", "cpu", idx + 5, START, 1));
		assertTrue(Double.isNaN(store.getValue("res#a", "cpu", idx + 5, START)));
		assertEquals(2.0, store.getValue("res#a", "cpu", idx, START + MINUTE), 0);
		assertTrue(Double.isNaN(store.getValue("res#a", "cpu", idx, START + 2 * MINUTE)));
		assertTrue(Double.isNaN(store.getValue("res#c", "cpu", idx, START)));
		assertFalse(store.addColumnSample("res#a", "cpu", idx, START, 10, 1));
		assertFalse(store.addSample("res#a", "memory", idx, START, 1));

		File out = temp.newFolder("out");
		store.exportData(out);
		// Values are multiplied by the cpu factor 2.0: 1.5 becomes 3.000 in slot 0 and 7 becomes
		// 14.000 in slot 9. Empty slots stay blank, and each row ends with a comma.
		assertEquals(META + "collection_interval:60\nnumber_of_samples:10\n%meta\n"
				+ "res#a,3.000,4.000,,8.500,,,,,,,\n"
				+ "res#b,,,,,,,,,,14.000,\n", exported(out, "20260101_000000_0.DONE", "res", "cpu"));
		// util has 3 slots, so 75.5 lands in slot 1; res#b has no util samples but still gets a
		// row.
		assertTrue(exported(out, "20260101_000000_0.DONE", "res", "util").endsWith("\nres#a,,75.500,,\nres#b,\n"));
	}

	@Test
	public void samplesWrittenOneByOne() throws Exception {
		samplesAreStoredAndExported(1);
	}

	@Test
	public void samplesBufferedInBatches() throws Exception {
		samplesAreStoredAndExported(2);
	}

	@Test
	public void deltaCountersCarryThePreviousPeriodOver() throws Exception {
		TimeSeriesStore store = store(1, new AttributeDef("io", MINUTE, 3, true, 1.0));
		int idx = store.getTimeIndex(START);
		store.addSample("disk#1", "io", idx, START, 100);
		store.addSample("disk#1", "io", idx, START + MINUTE, 130);
		store.addSample("disk#1", "io", idx, START + 2 * MINUTE, 150);
		File out = temp.newFolder("out");
		store.exportData(out);
		// Slot 0 stays blank because no earlier value exists; 130-100=30 and 150-130=20.
		assertTrue(exported(out, "20260101_000000_0.DONE", "disk", "io").endsWith("disk#1,,30.000,20.000,\n"));

		File tables = new File(temp.getRoot(), "store/perf");
		assertEquals(1, tables.list().length);
		store.rollOver();
		// rollOver removes the stored table files but keeps the last value of each delta counter.
		assertEquals(0, tables.list().length);

		long next = START + 3 * MINUTE;
		assertTrue(store.addSample("disk#1", "io", idx, next, 155));
		assertTrue(store.addSample("disk#1", "io", idx, next + MINUTE, 140));
		assertEquals(150, store.getPreviousValue("disk#1", "io", idx, next - MINUTE), 0);
		store.exportData(out);
		// 155 minus the carried 150 gives 5.000 in slot 0. The drop to 140 leaves slot 1 blank.
		assertTrue(exported(out, "20260101_000300_0.DONE", "disk", "io").endsWith("disk#1,5.000,,,\n"));
	}

	@Test
	public void tableCellsAndBuffers() throws Exception {
		DataTable table = DataTableFactory.create(new File(temp.getRoot(), "t/table"), 3, DataType.DOUBLE, -1);
		assertTrue(table.setValue(2, 1, 5.5, true));
		assertFalse(table.setValue(3, 0, 1, true));
		// With false, the call still reports success but the existing 5.5 is kept.
		assertTrue(table.setValue(2, 1, 6.5, false));
		assertEquals(5.5, table.getValue(2, 1));
		assertEquals(null, table.getValue(0, 1));
		// With true, rows stop after the last written row (row 2). With false, all 10 requested
		// rows come back.
		assertEquals(2, table.readRows(0, 10, true).size());
		assertEquals(10, table.readRows(0, 10, false).size());
		assertEquals(null, DataTableFactory.create(new File(temp.getRoot(), "t/ints"), 3, DataType.INT, -1));

		SampleBuffer buffer = new SampleBuffer(-1, 4);
		buffer.add(5, 1.0);
		buffer.add(7, 3.0);
		buffer.add(4, 0.5);
		assertEquals(4, buffer.getStartIndex());
		// Adding index 4 below the start of 5 moves the start back, and the unset index 6 shows as
		// null.
		assertEquals(Arrays.asList(0.5, 1.0, null, 3.0), buffer.getValues());
		assertEquals(null, buffer.getValue(8));
		buffer.clear();
		buffer.add(9, 2.0);
		assertEquals(9, buffer.getStartIndex());
		assertEquals(1, buffer.size());

		TableCell flagged = new TableCell("f", DataType.SMALLINT, true);
		assertTrue(flagged.isExtended());
		assertEquals(DataType.SMALLINT, new TableCell("g", flagged.getOptions()).getType());
	}
}
