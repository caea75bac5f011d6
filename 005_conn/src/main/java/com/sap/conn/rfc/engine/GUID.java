package com.sap.conn.rfc.engine;

import com.sap.conn.jco.util.Codecs;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 16-byte identifiers for connections, and the key of this process under which passwords are kept
 * encrypted in memory.
 */
public final class GUID {

	private static final SecureRandom random = new SecureRandom();
	private static SecretKey processKey;

	private GUID() {
	}

	/**
	 * A random identifier with the version and variant bits of a random UUID.
	 */
	public static byte[] createGUID() {
		byte[] guid = new byte[16];
		random.nextBytes(guid);
		guid[6] = (byte) ((guid[6] & 0x0f) | 0x40);
		guid[8] = (byte) ((guid[8] & 0x3f) | 0x80);
		return guid;
	}

	/**
	 * Hex digits of the bytes, "null" for null.
	 */
	public static String toString(byte[] guid) {
		return guid == null ? "null" : Codecs.Hex.encode(guid);
	}

	public static boolean equals(byte[] guid1, byte[] guid2) {
		return Arrays.equals(guid1, guid2);
	}

	/**
	 * The AES key of this process, created on first use. It never leaves the process, so what is
	 * encrypted with it can only be decrypted in the same process.
	 */
	public static synchronized SecretKey getProcessID() {
		if (processKey == null) {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128, random);
				processKey = generator.generateKey();
			} catch (NoSuchAlgorithmException ex) {
				// every Java platform has to provide AES
				throw new IllegalStateException(ex);
			}
		}
		return processKey;
	}
}
