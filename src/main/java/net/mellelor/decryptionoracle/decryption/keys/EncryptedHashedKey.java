/*
 * Pairs the envelope from generateEncryptedHashedKey with the hash of the release key bytes taken
 * before encryption.
 */
package net.mellelor.decryptionoracle.decryption.keys;

public class EncryptedHashedKey {

	private byte[] encryptedKey;
	private byte[] hashedKey;

	public EncryptedHashedKey(final byte[] encryptedKey, final byte[] hashedKey) {
		this.encryptedKey = encryptedKey;
		this.hashedKey = hashedKey;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public byte[] getHashedKey() {
		return hashedKey;
	}

}
