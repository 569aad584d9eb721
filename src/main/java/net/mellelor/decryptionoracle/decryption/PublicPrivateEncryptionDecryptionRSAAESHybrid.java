package net.mellelor.decryptionoracle.decryption;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Envelope layout: RSA-encrypted AES key (modulus length in bytes), then a 12-byte nonce, then the
 * AES-GCM ciphertext with its 16-byte tag at the end.
 */
public class PublicPrivateEncryptionDecryptionRSAAESHybrid implements PublicPrivateEncryptionDecryption {

	private static final int AES_KEY_BITS = 256;
	private static final int GCM_TAG_BITS = 128;
	private static final int GCM_IV_BYTES = 12;


	/**
	 * Encrypts the given plaintext with a fresh AES key and encrypts that key with RSA.
	 *
	 * @param rsaKey The public key used for encryption.
	 * @param plaintext The bytes to be encrypted.
	 * @return The envelope: RSA-encrypted AES key, followed by the GCM nonce and the AES ciphertext.
	 */
	@Override
	public byte[] encrypt(final PublicKey rsaKey, final byte[] plaintext) {
		try {
			final SecureRandom rnd = new SecureRandom();
			final KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(AES_KEY_BITS, rnd);
			final SecretKey aesKey = kg.generateKey();

			final byte[] iv = new byte[GCM_IV_BYTES];
			// A new random nonce and AES key for every call, so encrypting the same plaintext
			// twice gives different envelopes.
			rnd.nextBytes(iv);

			final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
			final byte[] ct = aes.doFinal(plaintext);

			final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, rsaKey);
			final byte[] encKey = rsa.doFinal(aesKey.getEncoded());

			// Modulus length rounded up to bytes, e.g. a 2048-bit modulus gives 256. Decrypt
			// relies on this fixed length to split the envelope.
			final int rsaBytes = (((RSAKey)rsaKey).getModulus().bitLength() + 7) >> 3;
			if (encKey.length != rsaBytes) {
				throw new IllegalStateException("Unexpected RSA ciphertext length");
			}
			final ByteBuffer buf = ByteBuffer.allocate(encKey.length + iv.length + ct.length);
			buf.put(encKey).put(iv).put(ct);
			return buf.array();
		} catch (final GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypts the given envelope back into the plaintext bytes.
	 *
	 * @param rsaKey The private key used for decryption.
	 * @param envelope The RSA-encrypted AES key, followed by the GCM nonce and the AES ciphertext.
	 * @return The decrypted bytes.
	 */
	@Override
	public byte[] decrypt(final PrivateKey rsaKey, final byte[] envelope) {
		try {
			final int rsaBytes = (((RSAKey)rsaKey).getModulus().bitLength() + 7) >> 3;
			// Minimum length is key, nonce and a 16-byte tag with empty plaintext, e.g. 256 + 12 +
			// 16 = 284 bytes for a 2048-bit key.
			if (envelope.length < rsaBytes + GCM_IV_BYTES + 16) {
				throw new IllegalArgumentException("Envelope too short");
			}
			final ByteBuffer buf = ByteBuffer.wrap(envelope);

			final byte[] encKey = new byte[rsaBytes];
			final byte[] iv = new byte[GCM_IV_BYTES];
			final byte[] ct = new byte[envelope.length - rsaBytes - GCM_IV_BYTES];
			buf.get(encKey).get(iv).get(ct);

			final Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			rsa.init(Cipher.DECRYPT_MODE, rsaKey);
			final byte[] aesKeyBytes = rsa.doFinal(encKey);
			final SecretKey aesKey = new SecretKeySpec(aesKeyBytes, "AES");

			final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(GCM_TAG_BITS, iv));
			// A wrong key or altered bytes fail the tag check here and come out as a
			// RuntimeException.
			return aes.doFinal(ct);
		} catch (final GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

}
