/*
 * Implements the oracle by combining a pluggable public/private encryption method with a hashing
 * function, using the key pair held in its fields. generateKey builds a release key as XML bytes.
 * generateEncryptedHashedKey hashes those plaintext bytes and encrypts them with the public key.
 * verify reverses this: it decrypts with the private key, rehashes the recovered bytes and parses
 * the XML to expose the contract and transaction. Because both paths hash the same plaintext bytes
 * with the same hashingMethod, the hash in a KeyVerification matches the one issued at generation.
 */
package net.mellelor.decryptionoracle.decryption;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.function.UnaryOperator;

import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;
import net.mellelor.decryptionoracle.decryption.keys.ReleaseKey;
import net.mellelor.decryptionoracle.decryption.keys.Util;
import net.mellelor.decryptionoracle.decryption.xml.XMLUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecryptionOracleImplementation implements DecryptionOracle {

	private static final Logger logger = LoggerFactory.getLogger(DecryptionOracleImplementation.class);

	private PublicPrivateEncryptionDecryption method;

	private PublicKey publicKey;
	private PrivateKey privateKey;

	private UnaryOperator<byte[]> hashingMethod;


	/**
	 * Main constructor; the other constructors delegate here and fill in defaults.
	 */
	public DecryptionOracleImplementation(final PublicPrivateEncryptionDecryption method, final PublicKey publicKey, final PrivateKey privateKey, final UnaryOperator<byte[]> hashingMethod) {
		this.method = method;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.hashingMethod = hashingMethod;
		logger.info("Created " + DecryptionOracleImplementation.class.getSimpleName());
	}

	public DecryptionOracleImplementation(final PublicPrivateEncryptionDecryption method, final PublicKey publicKey, final PrivateKey privateKey) {
		// Defaults the hashing step to Util::getKeccak256HashedHexString.
		this(method, publicKey,privateKey, Util::getKeccak256HashedHexString);
	}

	public DecryptionOracleImplementation(final PublicKey publicKey, final PrivateKey privateKey) {
		this(new PublicPrivateEncryptionDecryptionRSAAESHybrid(), publicKey,privateKey);
	}

	public DecryptionOracleImplementation(final PublicKey publicKey) {
		// Leaves the private key null, and decrypt and verify pass it unchanged to the encryption
		// method.
		this(publicKey, null);
	}

	@Override
	public byte[] decrypt(final byte[] encryptedKey) {
		return decrypt(privateKey, encryptedKey);
	}

	@Override
	public KeyVerification verify(final byte[] encryptedKey) {
		// The decrypted bytes are both hashed and parsed, so they must be the UTF-8 XML of a
		// ReleaseKey as produced by generateKey.
		final byte[] releaseKeyBytes = decrypt(encryptedKey);
		final byte[] hashedKey = hashingMethod.apply(releaseKeyBytes);

		final String releaseKeyXML = new String(releaseKeyBytes, StandardCharsets.UTF_8);
		final ReleaseKey releaseKey = XMLUtils.unmarshalXml(releaseKeyXML, ReleaseKey.class);

		return new KeyVerification(releaseKey.getContract(), releaseKey.getTransaction(), hashedKey);
	}

	@Override
	public byte[] generateKey(final String contract, byte[] transaction) {
		final ReleaseKey releaseKey = new ReleaseKey(Util.generateRandomSecret(), contract, transaction);
		final String releaseKeyXML = XMLUtils.marshalClassToXMLString(releaseKey);
		return releaseKeyXML.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public EncryptedHashedKey generateEncryptedHashedKey(String contract, byte[] transaction) {
		final byte[] releaseKey = generateKey(contract, transaction);
		// Hashes the plaintext XML rather than the envelope, so verify can recompute the same
		// value after decryption.
		final byte[] hashedKey = hashingMethod.apply(releaseKey);
		final byte[] encryptedKey = encrypt(publicKey, releaseKey);
		return new EncryptedHashedKey(encryptedKey, hashedKey);
	}

	public byte[] encrypt(PublicKey key, byte[] text) {
		return method.encrypt(key, text);
	}

	public byte[] decrypt(PrivateKey key, byte[] ciphertext) {
		return method.decrypt(key, ciphertext);
	}
}
