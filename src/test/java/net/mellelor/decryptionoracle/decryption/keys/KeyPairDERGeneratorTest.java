/*
 * Generates an RSA key pair into DER files and reloads them with the JDK key factory. It then uses
 * them to check the RSA-AES hybrid envelope: a round trip restores the plaintext, and tampered or
 * truncated envelopes are refused.
 */
package net.mellelor.decryptionoracle.decryption.keys;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import net.mellelor.decryptionoracle.decryption.PublicPrivateEncryptionDecryptionRSAAESHybrid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyPairDERGeneratorTest {

	private final PublicPrivateEncryptionDecryptionRSAAESHybrid hybrid = new PublicPrivateEncryptionDecryptionRSAAESHybrid();

	@Test
	void generatedFilesLoadAndRoundTripThroughTheEnvelope(@TempDir Path dir) throws Exception {
		// Both files go to a temporary directory that JUnit removes afterwards.
		KeyPairDERGenerator.generate(dir.resolve("public_key.der").toString(), dir.resolve("private_key.der").toString());
		final KeyFactory rsa = KeyFactory.getInstance("RSA");
		// The public key is read as X.509 SubjectPublicKeyInfo and the private key as PKCS#8, so
		// the generator must write these encodings.
		final PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(dir.resolve("public_key.der"))));
		final PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("private_key.der"))));

		final byte[] plaintext = "release key".getBytes(StandardCharsets.UTF_8);
		// Encrypting with the public key and decrypting with the private key must give back the
		// same bytes.
		final byte[] envelope = hybrid.encrypt(publicKey, plaintext);
		assertThat(hybrid.decrypt(privateKey, envelope)).isEqualTo(plaintext);

		// one altered byte of the ciphertext fails the tag check
		envelope[envelope.length - 1] ^= 1;
		assertThatThrownBy(() -> hybrid.decrypt(privateKey, envelope)).isInstanceOf(RuntimeException.class);
		// shorter than the RSA block, the nonce and the tag
		assertThatThrownBy(() -> hybrid.decrypt(privateKey, new byte[100])).hasMessage("Envelope too short");
	}
}
