/*
 * Exercises the integrity gist that AppVerifier builds over a list of files under the application
 * home. The homeFile helper writes fixture files there, generateGist reads a list file and writes
 * an encoded gist of the listed files, and verifyGist and check compare the files on disk against
 * that gist. All tests share one home folder and the application-wide gist file and verification
 * property, so the test that turns verification off turns it back on.
 */
package com.cs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.ProbePaths;

public class AppVerifierTest {

	/**
	 * Resolves relativePath against the application home and creates missing parent folders before
	 * writing the text as UTF-8, so fixtures under temp/verifier can be written in any order.
	 */
	private static File homeFile(String relativePath, String text) throws Exception {
		File file = ProbePaths.getFile(AppConstants.APP_HOME, relativePath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void gistDetectsAChangedFile() throws Exception {
		homeFile("temp/verifier/a.txt", "first");
		File second = homeFile("temp/verifier/b.txt", "second");
		File list = homeFile("temp/verifier/gist.list", "temp/verifier/a.txt\ntemp/verifier/b.txt\n");
		File gist = ProbePaths.getFile(AppConstants.APP_HOME, "temp/verifier/gist.enc");

		AppVerifier.generateGist(list, gist);
		// Reading as ISO-8859-1 maps each byte to one char, so this looks at the raw bytes: a
		// listed path must not appear there as plain text.
		assertFalse(new String(Files.readAllBytes(gist.toPath()), StandardCharsets.ISO_8859_1).contains("verifier/a.txt"));
		assertTrue(AppVerifier.verifyGist(gist));

		Files.write(second.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		// Changing b.txt after the gist was made must make verification fail.
		assertFalse(AppVerifier.verifyGist(gist));

		// appendGist takes the changed file in again
		AppVerifier.appendGist("temp/verifier/b.txt", gist);
		assertTrue(AppVerifier.verifyGist(gist));
		// No scratch files named AppVerifier_gist_ may be left in the app temp folder once
		// appendGist is done.
		assertEquals(0, ProbePaths.getAppTempFolder().list((dir, name) -> name.startsWith("AppVerifier_gist_")).length);
	}

	@Test
	public void tamperedGistFails() throws Exception {
		homeFile("temp/verifier/c.txt", "third");
		File list = homeFile("temp/verifier/c.list", "temp/verifier/c.txt");
		File gist = ProbePaths.getFile(AppConstants.APP_HOME, "temp/verifier/c.enc");
		AppVerifier.generateGist(list, gist);
		byte[] data = Files.readAllBytes(gist.toPath());
		// Flipping the lowest bit of the last byte is already enough change to fail verification.
		data[data.length - 1] ^= 1;
		Files.write(gist.toPath(), data);
		assertFalse(AppVerifier.verifyGist(gist));
	}

	@Test
	public void checkNeedsTheGistUnlessVerificationIsOff() throws Exception {
		File gist = ProbePaths.getAppVerificationGistFile();
		gist.delete();
		// With verification on and no gist file, check fails.
		assertFalse(AppVerifier.check());

		homeFile("temp/verifier/d.txt", "fourth");
		AppVerifier.generateGist(homeFile("temp/verifier/d.list", "temp/verifier/d.txt"), gist);
		assertTrue(AppVerifier.check());

		gist.delete();
		AppProperties.set(AppProperties.ENABLE_APP_VERIFICATION, "false");
		try {
			assertTrue(AppVerifier.check());
		} finally {
			// Restored in finally, so a failed assertion does not leave verification off for later
			// tests.
			AppProperties.set(AppProperties.ENABLE_APP_VERIFICATION, "true");
		}
		assertEquals("true", AppProperties.get(AppProperties.ENABLE_APP_VERIFICATION));
	}
}
