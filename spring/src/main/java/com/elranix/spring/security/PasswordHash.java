package com.elranix.spring.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 (HMAC-SHA1) password hashing with a random salt; salt and hash are kept as hex text.
 */
public class PasswordHash {

	public static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
	public static final int SALT_BYTE_SIZE = 24;
	public static final int HASH_BYTE_SIZE = 24;

	public static PasswordHashDetails createHash(int iterations, String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] salt = new byte[SALT_BYTE_SIZE];
		new SecureRandom().nextBytes(salt);
		byte[] hash = pbkdf2(password.toCharArray(), salt, iterations, HASH_BYTE_SIZE);

		PasswordHashDetails details = new PasswordHashDetails(toHex(salt), toHex(hash));
		details.setIterations(iterations);
		return details;
	}

	/**
	 * True when the password hashes, with the stored salt and iterations, to the stored hash.
	 */
	public static boolean validatePassword(String password, PasswordHashDetails details) throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (details.getSalt() == null || details.getHash() == null || details.getIterations() <= 0) {
			return false;
		}
		byte[] salt = fromHex(details.getSalt());
		byte[] hash = fromHex(details.getHash());
		byte[] testHash = pbkdf2(password.toCharArray(), salt, details.getIterations(), hash.length);

		// Compares every byte, so the time taken does not tell how much of the hash matched.
		int diff = hash.length ^ testHash.length;
		for (int i = 0; i < hash.length && i < testHash.length; i++) {
			diff |= hash[i] ^ testHash[i];
		}
		return diff == 0;
	}

	private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
		return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
	}

	private static byte[] fromHex(String hex) {
		byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return binary;
	}

	private static String toHex(byte[] array) {
		StringBuilder hex = new StringBuilder();
		for (byte b : array) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
