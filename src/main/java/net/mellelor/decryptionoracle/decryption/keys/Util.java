package net.mellelor.decryptionoracle.decryption.keys;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;

/**
 * Helpers for release keys: fresh secrets, their hashes and hex strings for log lines.
 */
public final class Util {

	private static final SecureRandom random = new SecureRandom();

	private static final int SECRET_BYTES = 32;

	/**
	 * Longer byte arrays are shortened by {@link #getHexTrimmed(byte[])}.
	 */
	private static final int TRIMMED_BYTES = 32;

	private Util() {}

	/**
	 * @return 32 fresh random bytes, the secret value of a new release key.
	 */
	public static byte[] generateRandomSecret() {
		final byte[] secret = new byte[SECRET_BYTES];
		random.nextBytes(secret);
		return secret;
	}

	/**
	 * @param bytes The bytes to hash.
	 * @return The 0x-prefixed hex string of the Keccak-256 hash of the bytes, as UTF-8 bytes.
	 */
	public static byte[] getKeccak256HashedHexString(final byte[] bytes) {
		return Numeric.toHexString(Hash.sha3(bytes)).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @param bytes The bytes.
	 * @return The 0x-prefixed hex string of the bytes.
	 */
	public static String getHex(final byte[] bytes) {
		return bytes == null ? "null" : Numeric.toHexString(bytes);
	}

	/**
	 * @param bytes The bytes.
	 * @return The 0x-prefixed hex string of the bytes, cut after the first 32 bytes for long arrays.
	 */
	public static String getHexTrimmed(final byte[] bytes) {
		if (bytes == null || bytes.length <= TRIMMED_BYTES) return getHex(bytes);
		return Numeric.toHexString(bytes, 0, TRIMMED_BYTES, true) + "...(" + bytes.length + " bytes)";
	}
}
