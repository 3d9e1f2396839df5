package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and encryption of settings and files. Encryption is AES-GCM with a key built into the
 * application, so it keeps values from plain sight and detects tampering; a fresh random IV is
 * stored in front of each ciphertext.
 */
public class CryptoUtils {

	private static final int IV_LENGTH = 12;
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Arrays.copyOf(digest("com.cs.core.CryptoUtils".getBytes(StandardCharsets.UTF_8)), 16), "AES");
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * SHA-256 of the bytes as lower-case hex, the same text that sha256sum prints.
	 */
	public static String computeChecksum(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest(data))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public static String computeHash(String text) {
		return computeChecksum(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The result is Base64 without line breaks, so it stays on one line of a properties file.
	 */
	public static String encrypt(String value) throws IOException {
		return Base64.getEncoder().encodeToString(encrypt(value.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String value) throws IOException {
		try {
			return new String(decrypt(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException("Value is not encrypted text", e);
		}
	}

	public static void encryptFile(String plainPath, String encryptedPath) throws IOException {
		Files.write(Paths.get(encryptedPath), encrypt(Files.readAllBytes(Paths.get(plainPath))));
	}

	/**
	 * Turns a file written by encryptFile back into a plain file at plainPath. A file changed
	 * since it was encrypted is refused.
	 */
	public static void decryptFile(File encryptedFile, String plainPath) throws IOException {
		Files.write(Paths.get(plainPath), decrypt(Files.readAllBytes(encryptedFile.toPath())));
	}

	private static byte[] encrypt(byte[] plain) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(plain);
			return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
		} catch (GeneralSecurityException e) {
			throw new IOException("Encryption failed", e);
		}
	}

	private static byte[] decrypt(byte[] data) throws IOException {
		if (data.length < IV_LENGTH)
			throw new IOException("Encrypted data is too short");
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IOException("Decryption failed", e);
		}
	}

	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
