package net.mellelor.decryptionoracle.decryption;

import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;
import net.mellelor.decryptionoracle.decryption.keys.Util;

/**
 * Interface of a decryption oracle.
 * <p>The decryption oracle system provides a service that holds private
 * keys from a legal entity that runs the decryption oracle.
 * The private keys can be used in multiple contracts broadcasted to the blockchain.
 * The legal entity that operates the decryption oracle publishes the corresponding public keys
 * to decrypt signals broadcasted to all receivers involved in the underlying contracts.</p>
 * 
 * <p>We use a hybrid method here. The original content that should be decrypted is
 * encrypted with a symmetric method (e.g., AES). A secret for the symmetric method
 * is encrypted using an asymmetric method (e.g., RSA).
 * On the blockchain we write an encrypted key (signal) for the receivers and a hash
 * of a key (e.g. so that a receiver can verify that the signal can be decrypted).
 * The the receiver obtains the encrypted data from the blockchain, he can contact
 * the decryption oracle, which decrypts the key for him <i>without</i> decrypting
 * the original content data.</p>
 *
 */
public interface DecryptionOracle {

	/**
	 * Log for this logger.
	 */
	public static final Logger logger = Logger.getLogger(DecryptionOracle.class.getSimpleName());


	/**
	 * Decrypt the given key.
	 *
	 * <p>This method will decrypt the key.</p>
	 *
	 * <p>No verification of the entities contained in the encryption is performed.</p>
	 *
	 * [Standard security warning:] Do not use this method without specifying contract and transaction, otherwise it is insecure.
	 *
	 * @param encryptedKey The encrypted key, usually stored on the blockchain.
	 * @return The decrypted key.
	 */
	public abstract byte[] decrypt(byte[] encryptedKey);

	/**
	 * Decrypt the given key and return it
	 * together with the contract and the
	 * transaction.
	 *
	 * <p>Only the signal contract and the hash of the encrypted key is used for signal decryption.</p>
	 *
	 * <p>No validation is performed.</p>
	 *
	 * <p>[Standard security warning:] Do not use this method without validation, otherwise it is insecure.</p>
	 *
	 * @param encryptedKey The encrypted key, usually stored on the blockchain.
	 * @return The verification data,
	 */
	public abstract KeyVerification verify(byte[] encryptedKey);

	/**
	 * Generate a new release key bound to the given contract and transaction.
	 *
	 * @param contract The contract the key is bound to.
	 * @param transaction The transaction the key is bound to.
	 * @return The release key.
	 */
	public byte[] generateKey(String contract, byte[] transaction);

	/**
	 * Generate a new release key and return it encrypted together with its hash.
	 *
	 * @param contract The contract the key is bound to.
	 * @param transaction The transaction the key is bound to.
	 * @return The encrypted key and the hashed key.
	 */
	public EncryptedHashedKey generateEncryptedHashedKey(String contract, byte[] transaction);

	/**
	 * Try to decrypt the given key and return the key value, if verified.
	 *
	 * @param encryptedKey The encrypted key, usually stored on the blockchain.
	 * @param contract The contract to verify against.
	 * @param transaction The transaction to verify against.
	 * @return An optional containing the decrypted key in case of valid soft verification, return {@link Optional#empty()} otherwise.
	 */
	default Optional<byte[]> decryptIfVerified(final byte[] encryptedKey, final String contract, final byte[] transaction) {

		// verify already decrypts the key, but the key is only handed out by the decrypt call
		// below, after both checks pass.
		final KeyVerification verification = verify(encryptedKey);

		/*
		 * Verify that the signal is contract specific.
		 */
		if(!Objects.equals(verification.getContract(), contract) && !Objects.equals(verification.getContract(), "eip155:1:"+contract)) {
			logger.log(Level.WARNING, "Decryption denied. Given contract " + contract + " does not validate against key" + verification.getContract());
			return Optional.empty();
		}

		/*
		 * Verify that the signal is transaction specific.
		 */
		if(!Objects.deepEquals(verification.getTransaction(), transaction)) {
			logger.log(Level.WARNING, "Decryption denied. Given transaction " + Util.getHexTrimmed(transaction) + " does not validate against key" + Util.getHex(verification.getTransaction()));
			return Optional.empty();
		}

		// Any exception from verify or decrypt propagates; an empty Optional means only that a
		// contract or transaction check failed.
		return Optional.of(decrypt(encryptedKey));
	}
}
