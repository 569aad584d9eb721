/*
 * Carries the contract, transaction and plaintext hash that verify recovers; decryptIfVerified
 * compares the first two with caller-supplied values before it releases the key.
 */
package net.mellelor.decryptionoracle.decryption.keys;

/**
 * Object that is returned from verifying the key.
 */
public class KeyVerification {

	private String contract;
	private byte[] transaction;
	private byte[] hashedKey;

	public KeyVerification(final String contract, final byte[] transaction, final byte[] hashedKey) {
		this.contract = contract;
		this.transaction = transaction;
		this.hashedKey = hashedKey;
	}

	public String getContract() {
		return contract;
	}
	public byte[] getTransaction() {
		return transaction;
	}
	public byte[] getHashedKey() {
		return hashedKey;
	}

}
