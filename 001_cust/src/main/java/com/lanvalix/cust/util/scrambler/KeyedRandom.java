package com.lanvalix.cust.util.scrambler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * A pseudo-random generator seeded from a key: the same key always gives the same sequence.
 */
public class KeyedRandom extends Random {

	private static final long serialVersionUID = 1L;

	/**
	 * @param key the key; null is the same as the empty key
	 */
	public KeyedRandom(String key) {
		super(seed(key));
	}

	/**
	 * @return the first 8 bytes of the SHA-256 digest of the key's UTF-8 bytes, as a long
	 */
	private static long seed(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
			long seed = 0;
			for (int i = 0; i < 8; i++) {
				seed = (seed << 8) | (digest[i] & 0xff);
			}
			return seed;
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new RuntimeException(e);
		}
	}
}
