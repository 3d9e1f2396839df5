/*
 * Tests file helpers in AppConfig and AppUtil: zipping a folder to a file or into a caller's
 * stream, and unzipping, where a blocked path or an entry that escapes the target folder is
 * reported as an IOException. Further tests cover file name sanitising, running shell commands,
 * converting between server and user time zones, sorting files by a timestamp in their names, and
 * loading a perf configuration together with its attribute and resource definition files. Each
 * test works in its own TemporaryFolder, and the time zone test puts the shared server zone
 * setting back afterwards.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelpersTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Creates parent folders, so a name with a sub path such as sub/b.txt can be written directly.
	 */
	private File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * A fixture tree of two files, one at the top and one in sub, which the zip tests expect back
	 * as a.txt and sub/b.txt.
	 */
	private File folderWithFiles() throws IOException {
		File dir = temp.newFolder("src");
		write(dir, "a.txt", "alpha");
		write(dir, "sub/b.txt", "beta");
		return dir;
	}

	@Test
	public void zippedFolderUnzipsToTheSameFiles() throws Exception {
		File dir = folderWithFiles();
		File zip = new File(temp.getRoot(), "0-first.zip");
		AppConfig.zipDirectory(dir.getPath(), zip.getPath(), true);

		File out = temp.newFolder("out");
		// The returned array lists the extracted files, two here, and the path under sub is
		// rebuilt.
		File[] files = AppUtil.unzipFile(zip, out.getPath(), false);
		assertEquals(2, files.length);
		assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
		assertEquals("beta", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));

		// names are written in Shift-JIS for a Japanese locale
		File japanese = new File(temp.getRoot(), "ja.zip");
		AppUtil.zipDirectory(Locale.JAPAN, japanese.getPath(), dir.getPath(), true, null);
		try (ZipFile names = new ZipFile(japanese)) {
			// Only the first entry is checked: with Locale.JAPAN the UTF-8 name flag must be
			// clear.
			assertFalse(names.getEntries().nextElement().getGeneralPurposeBit().usesUTF8ForNames());
		}
	}

	@Test
	public void archiveFailuresAreReported() throws Exception {
		File dir = folderWithFiles();
		File zip = new File(temp.getRoot(), "files.zip");
		AppConfig.zipDirectory(dir.getPath(), zip.getPath(), true);
		File out = temp.newFolder("blocked");
		// A folder named a.txt blocks writing that file, so extraction must fail with IOException.
		new File(out, "a.txt").mkdir();
		assertThrows(IOException.class, () -> AppUtil.unzipFile(zip, out.getPath(), false));
		// Zipping a file that does not exist also fails with IOException.
		assertThrows(IOException.class, () -> AppUtil.zipFile(new File(dir, "missing.txt")));
	}

	@Test
	public void entryOutsideTheTargetIsRefused() throws Exception {
		File zip = new File(temp.getRoot(), "evil.zip");
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
			// The entry name steps out of the target folder with ../.
			zos.putArchiveEntry(new ZipArchiveEntry("../escaped.txt"));
			zos.write("x".getBytes());
			zos.closeArchiveEntry();
		}
		try {
			AppUtil.unzipFile(zip, temp.newFolder("target").getPath(), false);
			fail("an entry outside the target folder was extracted");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("outside of the target dir"));
		}
		// Nothing may be written beside the target folder, even though extraction threw.
		assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void zipDirWritesIntoTheCallersStream() throws Exception {
		File dir = folderWithFiles();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			// The caller owns the stream: zipDir only adds entries, and try-with-resources
			// finishes the archive.
			AppConfig.zipDir(dir.getPath(), "folder.zip", zos, true);
		}
		List<String> names = new ArrayList<String>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;)
				names.add(entry.getName());
		}
		// Entry order is not fixed, so the names are sorted before comparing.
		names.sort(null);
		assertEquals(Arrays.asList("a.txt", "sub/b.txt"), names);
	}

	@Test
	public void fileNamesAndCommands() throws Exception {
		// Each of the nine characters \ / : * " ? < > | becomes an underscore.
		assertEquals("a_b_c_d_e_f_g_h_i_j", AppUtil.sanitizeFileName("a\\b/c:d*e\"f?g<h>i|j"));
		// The command's output comes back with its trailing newline.
		assertEquals("hi\n", AppUtil.execCommand("echo hi"));
		try {
			AppUtil.execCommand("ls /no-such-folder-here");
			fail("a failing command was not reported");
		} catch (Exception e) {
			// A failing command throws, and its message includes the missing path.
			assertTrue(e.getMessage(), e.getMessage().contains("no-such-folder-here"));
		}
	}

	@Test
	public void datesConvertBetweenServerAndUserZones() throws Exception {
		// With the server zone set to Asia/Kolkata, which is UTC+5:30, a time of 10:00 read with
		// getServerDf shows as 15:30 in user form, and toDbDate maps 15:30 back to the same Date.
		AppProperties.set(AppProperties.SERVER_TIMEZONE, "Asia/Kolkata");
		try {
			Date date = AppProperties.getServerDf().parse("2026-01-01 10:00:00");
			assertEquals("2026-01-01 15:30:00", AppUtil.toUserDateString(date));
			assertEquals(date, AppUtil.toDbDate("2026-01-01 15:30:00"));
			assertEquals(AppProperties.getServerDf().parse("2026-01-01 15:30:00"), AppUtil.toUserDate(date));
		} finally {
			// Set back to UTC even when an assertion fails.
			AppProperties.set(AppProperties.SERVER_TIMEZONE, "UTC");
		}
	}

	@Test
	public void filesSortByTheTimestampInTheirNames() throws Exception {
		File[] files = { new File("x_20260102_000000.txt"), new File("none.txt"), new File("x_20260101_120000.txt") };
		// Files whose names match the timestamp pattern sort oldest first, and a name without a
		// timestamp goes last.
		File[] sorted = AppUtil.sortFilesByDate(files, AppConstants.resourceTimestampRegex, AppConstants.resourceDateFormatter);
		assertArrayEquals(new File[] { files[2], files[0], files[1] }, sorted);
		// The perf data folder for a time is the perf root plus that time's day in compact form.
		assertEquals(new File(ProbePaths.getPerfRootFolder(), "20260101"),
				ProbePaths.getPerfDataFolder(AppConstants.resourceDateFormatter.parse("20260101_120000")));
	}

	@Test
	public void perfConfigurationLoadsItsDefinitionFiles() throws Exception {
		File dir = temp.newFolder("perf");
		// Two attribute ids and one resource type, so the lookups below can both hit and miss.
		File attrs = write(dir, "AttributeDef.xml", "<Defs><AttributeDef id=\"cpu\"/><AttributeDef id=\"mem\"/></Defs>");
		File resources = write(dir, "ResourceDef.xml", "<Defs><ResourceDef type=\"disk\" displayName=\"Disk\"/></Defs>");
		File config = write(dir, "perf.properties", "attribute.def.file=" + attrs.getPath() + "\nresource.def.file="
				+ resources.getPath() + "\ninterval=15\nname=probe\n");

		AppConfig appConfig = new AppConfig();
		assertTrue(appConfig.LoadConfig(config.getPath()));
		assertEquals("mem", appConfig.getAttrId("mem"));
		// An id that is not among the attribute definitions gives an empty string rather than
		// null.
		assertEquals("", appConfig.getAttrId("disk"));
		assertEquals("Disk", appConfig.getResourceName("disk"));
		assertEquals(15, appConfig.getPerfConfigValInt("interval", 0));
		// The value of name is not a number, so the integer lookup gives the default of 3.
		assertEquals(3, appConfig.getPerfConfigValInt("name", 3));
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("name", "other");
		// updateConfigProperties overwrites existing keys with the values from the table.
		appConfig.updateConfigProperties(params);
		assertEquals("other", appConfig.getPerfConfigVal("name", ""));

		resources.delete();
		// Loading fails when a referenced definition file is gone, and also when the properties
		// file itself is missing.
		assertFalse(new AppConfig().LoadConfig(config.getPath()));
		assertFalse(new AppConfig().LoadConfig(new File(dir, "missing.properties").getPath()));
		assertEquals("1,2,3", AppConfig.arrayToString(new int[] { 1, 2, 3 }));
		// Milliseconds since the epoch are formatted in UTC as yyyyMMdd_HHmmss.
		assertEquals("20260101_000000", AppConfig.convertTimeToUTC(1767225600000L));
	}
}
