/*
 * Runs ProbeUpdateManager against local servers started before all tests: an FTP server with a
 * plain and an FTPS listener, and an SFTP server, each on a free port and rooted in a temporary
 * folder. The configure helper points the shared singleton at one server and applies the settings,
 * and serverUpdate puts an update zip with its hash file where the manager looks. The tests then
 * find, download, verify and install updates. The singleton and AppProperties persist across
 * tests, so any test that switches method or changes settings reconfigures plain FTP in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cs.core.AppConstants;
import com.cs.core.AppProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The update flow against an FTP and an SFTP server started here on 127.0.0.1.
 */
public class ProbeUpdateManagerTest {

	/**
	 * A class-level folder that holds both server roots, the keystore and the host key for all
	 * tests.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static FtpServer ftpServer;
	private static SshServer sftpServer;
	/**
	 * Port 0 is requested, so the actual ports are read back once the servers have started.
	 */
	private static int ftpPort;
	private static int ftpsPort;
	private static File ftpRoot;
	private static File sftpRoot;

	@BeforeClass
	public static void startServers() throws Exception {
		ftpRoot = temp.newFolder("ftp");
		File keystore = new File(temp.getRoot(), "ftps.p12");
		// keytool from the running JRE makes a PKCS12 key pair for the FTPS listener, and waitFor
		// makes sure the keystore exists before the SSL factory reads it.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-alias", "ftps", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-validity", "2").inheritIO().start().waitFor();
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret");
		// The same helper builds both listeners; passing null for SSL gives plain FTP.
		Listener listener = listener(null);
		Listener secureListener = listener(ssl.createSslConfiguration());
		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listener);
		serverFactory.addListener("ftps", secureListener);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("probe");
		user.setPassword("secret");
		user.setHomeDirectory(ftpRoot.getPath());
		// Write permission lets the manager create its uuid folder and upload trial.txt there.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		ftpServer = serverFactory.createServer();
		ftpServer.start();
		// Read only after start, when the listeners are bound.
		ftpPort = listener.getPort();
		ftpsPort = secureListener.getPort();

		sftpRoot = temp.newFolder("sftp");
		sftpServer = SshServer.setUpDefaultServer();
		sftpServer.setHost("127.0.0.1");
		sftpServer.setPort(0);
		// The host key is generated into the temp folder on first use.
		sftpServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(temp.getRoot().toPath().resolve("host.key")));
		// Accepts only the probe user with the same password as the FTP user.
		sftpServer.setPasswordAuthenticator((name, password, session) -> "probe".equals(name) && "secret".equals(password));
		sftpServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The virtual file system makes sftpRoot the session root, so the uuid folder appears
		// directly under it.
		sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
		sftpServer.start();
	}

	/**
	 * Binds to the loopback address on a free port; the data connection gets the same SSL setting
	 * and passive address, so passive transfers work under FTPS too.
	 */
	private static Listener listener(SslConfiguration ssl) {
		ListenerFactory factory = new ListenerFactory();
		factory.setServerAddress("127.0.0.1");
		factory.setPort(0);
		factory.setSslConfiguration(ssl);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress("127.0.0.1");
		data.setSslConfiguration(ssl);
		factory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		return factory.createListener();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop();
	}

	/**
	 * Each call overwrites all six connection settings and applies them with update, so a later
	 * configure fully replaces an earlier one.
	 */
	private static ProbeUpdateManager configure(String method, int port) throws Exception {
		ProbeUpdateManager manager = ProbeUpdateManager.getInstance();
		manager.setProperty(ProbeUpdateManager.FTP_METHOD, method);
		manager.setProperty(ProbeUpdateManager.FTP_SERVER, "127.0.0.1");
		manager.setProperty(ProbeUpdateManager.FTP_PORT, String.valueOf(port));
		manager.setProperty(ProbeUpdateManager.FTP_USER, "probe");
		manager.setProperty(ProbeUpdateManager.FTP_PASSWORD, "secret");
		manager.setProperty(ProbeUpdateManager.CUSTOMER_NAME, "Customer One");
		manager.update();
		return manager;
	}

	/** Puts an update holding plugins/<name>.txt on a server, with its hash file. */
	private static File serverUpdate(File root, String fileName, String hash) throws Exception {
		// The uuid is read from the manager, so the update lands in <root>/<uuid>/updates, where
		// it looks.
		File updates = new File(root, ProbeUpdateManager.getInstance().getProperty(ProbeUpdateManager.UUID_PROPERTY) + "/updates");
		updates.mkdirs();
		File zip = new File(updates, fileName);
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
			zos.putArchiveEntry(new ZipArchiveEntry("plugins/" + fileName + ".txt"));
			zos.write(fileName.getBytes(StandardCharsets.UTF_8));
			zos.closeArchiveEntry();
		}
		// A null hash writes the zip's real checksum; any other value is written as given, which
		// makes the update corrupt.
		String checksum = hash != null ? hash : CryptoUtils.computeChecksum(Files.readAllBytes(zip.toPath()));
		Files.write(new File(updates, fileName + ".hash").toPath(), (checksum + "\n").getBytes(StandardCharsets.UTF_8));
		return zip;
	}

	@Test
	public void updateIsFoundDownloadedAndInstalledOverFtp() throws Exception {
		ProbeUpdateManager manager = configure("FTP", ftpPort);
		String settings = new String(Files.readAllBytes(new File(ProbePaths.getProbeConfigFolder(), "_global.properties").toPath()));
		// Neither the customer name nor the server may appear as plain text in the stored
		// settings, yet getCustomerName still returns the name.
		assertFalse(settings, settings.contains("Customer One") || settings.contains("127.0.0.1"));
		assertEquals("Customer One", ProbeUpdateManager.getCustomerName());
		String uuid = manager.getProperty(ProbeUpdateManager.UUID_PROPERTY);

		FtpClient ftp = manager.openFtpConnection();
		// Opening the connection has uploaded trial.txt into the uuid folder on the server.
		assertEquals("trial", new String(Files.readAllBytes(new File(ftpRoot, uuid + "/trial.txt").toPath())));
		serverUpdate(ftpRoot, "linux-probe-0.9-0.zip", null);
		serverUpdate(ftpRoot, "linux-probe-1.1-0.zip", null);

		String update = manager.findNewUpdate(ftp);
		// With the app version at 1.0-0, 1.1-0 is chosen over the older 0.9-0.
		assertEquals("linux-probe-1.1-0.zip", update);
		manager.downloadAndVerifyUpdate(ftp, update);
		assertTrue(manager.hasPendingUpdates());

		// Installing unpacks the zip into the app home and keeps it in the updates folder with
		// nothing left pending; findNewUpdate then returns null because the installed version is
		// current.
		manager.installPendingUpdate();
		File updatesFolder = new File(AppProperties.get(AppProperties.APP_UPDATES_FOLDER));
		assertEquals(update, new String(Files.readAllBytes(ProbePaths.getFile(AppConstants.APP_HOME, "plugins", update + ".txt").toPath())));
		assertTrue(new File(updatesFolder, update).exists());
		assertFalse(manager.hasPendingUpdates());
		assertNull(manager.findNewUpdate(ftp));
	}

	@Test
	public void corruptUpdateIsRefused() throws Exception {
		ProbeUpdateManager manager = configure("FTP", ftpPort);
		FtpClient ftp = manager.openFtpConnection();
		File zip = serverUpdate(ftpRoot, "linux-probe-2.0-0.zip", "0123");
		try {
			manager.downloadAndVerifyUpdate(ftp, zip.getName());
			fail("a corrupt update was accepted");
		} catch (Exception e) {
			// A hash that does not match makes the download throw, and neither the dot-prefixed
			// download nor its hash file may be left in the updates folder.
			assertTrue(e.getMessage().startsWith("Corrupt app update"));
		} finally {
			// The zip is removed from the server so later tests do not find it.
			zip.delete();
		}
		File updatesFolder = new File(AppProperties.get(AppProperties.APP_UPDATES_FOLDER));
		assertFalse(new File(updatesFolder, "." + zip.getName()).exists());
		assertFalse(new File(updatesFolder, zip.getName() + ".hash").exists());
	}

	@Test
	public void updateIsListedAndDownloadedOverSftp() throws Exception {
		ProbeUpdateManager manager = configure("SFTP", sftpServer.getPort());
		try {
			FtpClient sftp = manager.openFtpConnection();
			String uuid = manager.getProperty(ProbeUpdateManager.UUID_PROPERTY);
			assertTrue(new File(sftpRoot, uuid + "/trial.txt").exists());
			File zip = serverUpdate(sftpRoot, "linux-probe-3.0-0.zip", null);

			assertEquals(zip.getName(), manager.findNewUpdate(sftp));
			// A relative change into updates is enough here to reach the zip for a direct
			// download.
			sftp.changeDirectory("updates");
			File local = temp.newFolder("sftp-download");
			sftp.downloadFile(local.getPath(), "copy.zip", zip.getName());
			assertTrue(Files.readAllBytes(zip.toPath()).length > 0);
			// The downloaded copy must have the same length as the non-empty zip on the server.
			assertEquals(Files.readAllBytes(zip.toPath()).length, new File(local, "copy.zip").length());
		} finally {
			// Back to plain FTP so later tests do not run over SFTP.
			configure("FTP", ftpPort);
		}
	}

	@Test
	public void updatesAreListedOverFtps() throws Exception {
		ProbeUpdateManager manager = configure("FTPS", ftpsPort);
		try {
			FtpClient ftps = manager.openFtpConnection();
			File zip = serverUpdate(ftpRoot, "linux-probe-4.0-0.zip", null);
			assertEquals(zip.getName(), manager.findNewUpdate(ftps));
			zip.delete();
		} finally {
			configure("FTP", ftpPort);
		}
	}

	@Test
	public void versionsCompareByNumber() throws Exception {
		ProbeUpdateManager manager = configure("FTP", ftpPort);
		FtpClient ftp = manager.openFtpConnection();
		File zip = serverUpdate(ftpRoot, "linux-probe-1.10-0.zip", null);
		// Versions compare by number: 1.10 is newer than 1.9, although comparing them as text
		// would rank 1.10 lower.
		AppProperties.set(AppProperties.APP_VERSION, "1.9-0");
		try {
			assertEquals(zip.getName(), manager.findNewUpdate(ftp));
		} finally {
			AppProperties.set(AppProperties.APP_VERSION, "1.0-0");
			zip.delete();
		}
	}

	@Test
	public void missingUpdatesFolderHasNothingToInstall() throws Exception {
		ProbeUpdateManager manager = ProbeUpdateManager.getInstance();
		String folder = AppProperties.get(AppProperties.APP_UPDATES_FOLDER);
		// An updates folder that does not exist means nothing is pending, and installPendingUpdate
		// must return without error.
		AppProperties.set(AppProperties.APP_UPDATES_FOLDER, new File(temp.getRoot(), "no-updates").getPath());
		try {
			assertFalse(manager.hasPendingUpdates());
			manager.installPendingUpdate();
		} finally {
			AppProperties.set(AppProperties.APP_UPDATES_FOLDER, folder);
		}
	}

	@Test
	public void missingServerSettingGivesNoConnection() throws Exception {
		ProbeUpdateManager manager = configure("FTP", ftpPort);
		try {
			// A port that is not a number, and then an empty server, each make openFtpConnection
			// return null instead of throwing.
			manager.setProperty(ProbeUpdateManager.FTP_PORT, "twenty-one");
			assertNull(manager.openFtpConnection());
			manager.setProperty(ProbeUpdateManager.FTP_SERVER, "");
			assertNull(manager.openFtpConnection());
		} finally {
			configure("FTP", ftpPort);
		}
	}
}
