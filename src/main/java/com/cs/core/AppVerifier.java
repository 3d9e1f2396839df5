/*
 * Builds and checks an encrypted record of content hashes for application files, keyed by their
 * paths relative to APP_HOME. generateGist hashes every path listed in a source file and encrypts
 * the result as the gist. appendGist decrypts the gist, adds or replaces one entry and encrypts it
 * again. verifyGist decrypts the gist and re-hashes each listed file. check runs verification only
 * when it is enabled and the gist file is usable, and main exposes generation and verification on
 * the command line.
 */
package com.cs.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import unnamed.AppLogger;
import unnamed.AppUtil;
import unnamed.ComponentType;
import unnamed.CryptoUtils;
import unnamed.LogProperties;
import unnamed.ProbePaths;
import unnamed.TransactionPhase;

public class AppVerifier {

	/**
	 * Each line of the source file is a path relative to APP_HOME. The gist starts from empty
	 * properties, so any earlier entries in gistFile are replaced, not merged.
	 */
	public static File generateGist(File gistSourceFile, File gistFile) throws IOException, NoSuchAlgorithmException	{
		Properties prop = new Properties();
		String[] filePathList = AppUtil.readFileLines(gistSourceFile.getAbsolutePath());
		for(String filePath : filePathList) {
			String hash = CryptoUtils.computeHash(AppUtil.readFileText(ProbePaths.getPath(AppConstants.APP_HOME, filePath)));
			prop.setProperty(filePath, hash);
		}

		// The plain properties go to a temp file first because encryptFile works from one path to
		// another; the temp copy is deleted once it has been encrypted.
		File tempGistFile = getTempGistFile();
		try (OutputStream out = new FileOutputStream(tempGistFile)) {
			prop.store(out, "Gists computed!!");
		}

		CryptoUtils.encryptFile(tempGistFile.getAbsolutePath(), gistFile.getAbsolutePath());
		tempGistFile.delete();
		return gistFile;
	}



	/**
	 * Returns null and leaves the gist untouched when either argument is missing. Otherwise
	 * existing entries are kept, and the entry for this path is added or overwritten.
	 */
	public static File appendGist(String relativeFilePath, File gistFile) throws IOException, NoSuchAlgorithmException {
		if(gistFile == null || AppUtil.isEmpty(relativeFilePath))
			return null;

		File tempGistFile = getTempGistFile();
		CryptoUtils.decryptFile(gistFile, tempGistFile.getAbsolutePath());

		Properties prop = new Properties();
		try (InputStream is = new FileInputStream(tempGistFile)) {
			prop.load(is);
		}

		// Hashed exactly as in generateGist, so verifyGist compares values computed the same way.
		String hash = CryptoUtils.computeHash(AppUtil.readFileText(ProbePaths.getPath(AppConstants.APP_HOME, relativeFilePath)));
		prop.setProperty(relativeFilePath, hash);

		try (OutputStream out = new FileOutputStream(tempGistFile)) {
			prop.store(out, "Gists computed!!");
		}

		CryptoUtils.encryptFile(tempGistFile.getAbsolutePath(), gistFile.getAbsolutePath());

		tempGistFile.delete();
		return gistFile;
	}



	/**
	 * Returns false on the first hash that differs or on any IOException. Only paths listed in the
	 * gist are checked, and an empty gist passes. The decrypted temp copy is deleted in all cases.
	 */
	public static boolean verifyGist(File gistFile) {
		// Each call gets a fresh random temp name, so calls do not share a decrypted copy.
		File tempGistFile = getTempGistFile();
		try {
			CryptoUtils.decryptFile(gistFile, tempGistFile.getAbsolutePath());

			Properties prop = new Properties();
			try (InputStream is = new FileInputStream(tempGistFile)) {
				prop.load(is);
			}

			Set<Object> pathList = prop.keySet();
			for(Object elem : pathList) {
				String relativePath = (String)elem;
				String hash = prop.getProperty(relativePath);
				String computedHash = CryptoUtils.computeHash(AppUtil.readFileText(ProbePaths.getPath(AppConstants.APP_HOME, relativePath)));
				if(!hash.equals(computedHash)) {
					AppLogger.debug("Hash comparison failed for %s.", relativePath);
					return false;
				}
			}
		} catch (IOException e) {
			AppLogger.trace(e, "", "");
			return false;
		} finally {
			tempGistFile.delete();
		}
		return true;
	}



	public static boolean check() {
		// Defaults to true, so verification runs unless the property is explicitly false.
		if(!AppProperties.getBoolean("enable.app.verification", true)) {
			AppLogger.info("App verification is disabled!!");
			AppLogger.logTransactionPhase(ComponentType.APP_INIT, TransactionPhase.INFO, null, "App verification is disabled");
			return true;
		}

		File appVerificationGistFile = ProbePaths.getAppVerificationGistFile();

		// The file must exist and be both readable and writable; failing any one of these logs an
		// error and counts as a failed verification.
		if(appVerificationGistFile.exists() && appVerificationGistFile.canRead() && appVerificationGistFile.canWrite())
			return verifyGist(appVerificationGistFile);
		else {
			AppLogger.error("Application gist file %s not found!!", appVerificationGistFile.getAbsolutePath());
			return false;
		}
	}



	private static File getTempGistFile() {
		// A random UUID suffix keeps each temp name distinct within the application temp folder.
		return ProbePaths.getFile(ProbePaths.getAppTempFolder().getAbsolutePath(), "AppVerifier_gist_" + UUID.randomUUID().toString());
	}



	/**
	 * args[0] selects the command, and generateGist also needs the source file path in args[1].
	 * Any other command prints usage without throwing.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 0)
			throw new Exception("Usage: com.cs.core.AppVerifier <generateGist|verifyGist> <optional gist source file path>");

		String command = args[0];

		if(command.equals("generateGist") && args.length < 2)
			throw new Exception("Usage: com.cs.core.AppVerifier <generateGist> <gist source file path>");

		AppProperties.dump();
		LogProperties.dump();

		File appVerificationGistFile = ProbePaths.getAppVerificationGistFile();
		File gistSourceFile;

		switch(command) {
			case "generateGist":
				gistSourceFile = new File(args[1]);

				try {
					generateGist(gistSourceFile, appVerificationGistFile);
				} catch (IOException | NoSuchAlgorithmException e) {
					e.printStackTrace();
					throw new Exception("AppVerifier: failed to generate gist.");
				}

				System.out.println("AppVerifier: gist successfully generated.");
				break;

			case "verifyGist":
				// A false result is only printed; main does not throw for it.
				boolean verificationStatus = verifyGist(appVerificationGistFile);
				System.out.println("AppVerifier: result of app verification - " + verificationStatus);
				break;

			default:
				System.out.println("Usage: com.cs.core.AppVerifier <generateGist|verifyGist> <optional gist source file path>");
		}
	}
}
