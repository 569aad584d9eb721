/*
 * Contract for a public-key encrypt and decrypt pair that turns byte arrays into envelopes and
 * back.
 */
package net.mellelor.decryptionoracle.decryption;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface PublicPrivateEncryptionDecryption {

	byte[] encrypt(PublicKey publicKey, byte[] plaintext);

	byte[] decrypt(PrivateKey privateKey, byte[] ciphertext);
}
