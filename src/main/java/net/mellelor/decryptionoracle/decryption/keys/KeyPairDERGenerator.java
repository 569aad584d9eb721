package net.mellelor.decryptionoracle.decryption.keys;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyPairDERGenerator {

	public static void main(String[] args) throws Exception {
		generate("public_key.der", "private_key.der");
	}

	/**
	 * The private key is written first, so a failure there leaves no public key file. Existing
	 * files with these names are overwritten.
	 */
	public static void generate(String publicKeyFilename, String privateKeyFilename) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(4086);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();

		// Save private key in DER format
		savePrivateKeyToDER(keyPair.getPrivate(), privateKeyFilename);

		// Save public key in DER format
		savePublicKeyToDER(keyPair.getPublic(), publicKeyFilename);

		System.out.println("Keys saved successfully in DER format.");
	}

	private static void savePrivateKeyToDER(PrivateKey privateKey, String filename)
	throws IOException, GeneralSecurityException {
		// Get the private key encoded according to PKCS#8
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());

		// Write the private key to a file in DER format
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			fos.write(keySpec.getEncoded());
		}
	}

	private static void savePublicKeyToDER(PublicKey publicKey, String filename)
	throws IOException, GeneralSecurityException {
		// Get the public key encoded according to X.509 format
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());

		// Write the public key to a file in DER format
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			fos.write(keySpec.getEncoded());
		}
	}
}
