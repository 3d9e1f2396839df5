/*
 * Tests logging through AppLogger into the shared probe log, which logText reads back from a path
 * relative to the working folder. It also checks that MaxBackupFileAppender removes dated backups
 * beyond its limit and leaves unrelated files alone. Other tests write to the same log, so the
 * assertions look for their lines anywhere in the file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Reads the whole log as UTF-8 on each call, so lines written earlier by other tests are
	 * included.
	 */
	static String logText() throws Exception {
		return new String(Files.readAllBytes(new File("../logs/probe.log").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void linesReachTheLogFileUnderTheirCategory() throws Exception {
		AppLogger.info("Plain info line %s", "one");
		// A key with no bundle text is logged as the key itself.
		AppLogger.log(LogCategory.loader, "CORLD_CATEGORISED_DEBUG_LINE");
		AppLogger.log(LogCategory.importer, LogLevel.warn, "Categorised warning %d", 7);
		AppLogger.logTransactionStatus(ComponentType.UPLOADER, TransactionStatus.FAILED, "net1", "sent %d", 3);
		AppLogger.trace(new IllegalStateException("boom"), LogCategory.query, "Traced %s", "failure");

		String log = logText();
		assertTrue(log, log.contains("INFO  [unknown] Plain info line one"));
		assertTrue(log, log.contains("DEBUG [loader] CORLD_CATEGORISED_DEBUG_LINE"));
		assertTrue(log, log.contains("WARN  [importer] Categorised warning 7"));
		// Transaction lines carry the component, phase, network and status in brackets before the
		// message.
		assertTrue(log, log.contains("[transaction] [Uploader] [End] [net1] [Status=Failed]:sent 3"));
		// For a trace, the expected ERROR line holds the exception's class and message.
		assertTrue(log, log.contains("ERROR [query] java.lang.IllegalStateException: boom"));
	}

	@Test
	public void argumentsAreAppliedOnceAndFormatMistakesDropTheLine() throws Exception {
		// The 95% argument is inserted once and is not read as a format a second time.
		AppLogger.info("Disk %s is %s full", "sda", "95%");
		AppLogger.info("Mistaken format needs %s and %s", "one");
		String log = logText();
		assertTrue(log, log.contains("INFO  [unknown] Disk sda is 95% full\n"));
		// A format with too few arguments drops the whole line instead of writing it partly
		// filled.
		assertFalse(log, log.contains("Mistaken format"));
	}

	@Test
	public void appenderKeepsAtMostMaxBackupIndexBackups() throws Exception {
		File log = new File(temp.getRoot(), "app.log");
		for (String day : new String[] { "2026-01-01", "2026-01-02", "2026-01-03", "2026-01-04" })
			new File(temp.getRoot(), "app.log." + day).createNewFile();
		new File(temp.getRoot(), "other.log").createNewFile();

		// The date pattern names backups app.log.yyyy-MM-dd; other.log does not match and is kept.
		MaxBackupFileAppender appender = new MaxBackupFileAppender(new PatternLayout("%m%n"), log.getPath(), "'.'yyyy-MM-dd");
		appender.setMaxBackupIndex(2);
		appender.doAppend(new LoggingEvent("test", Logger.getLogger("backup"), Level.INFO, "written", null));
		appender.close();

		String[] left = temp.getRoot().list();
		Arrays.sort(left);
		// With a limit of 2, the two oldest of the four backups are deleted and the newest two
		// stay.
		assertArrayEquals(new String[] { "app.log", "app.log.2026-01-03", "app.log.2026-01-04", "other.log" }, left);

		// a bare file name keeps its backups in the working folder
		File bareBackup = new File("bare.log.2026-01-01");
		bareBackup.createNewFile();
		MaxBackupFileAppender bare = new MaxBackupFileAppender(new PatternLayout("%m%n"), "bare.log", "'.'yyyy-MM-dd");
		bare.doAppend(new LoggingEvent("test", Logger.getLogger("backup"), Level.INFO, "written", null));
		bare.close();
		assertFalse(bareBackup.exists());
		// Clears the working folder of the log this test created there.
		new File("bare.log").delete();
	}
}
