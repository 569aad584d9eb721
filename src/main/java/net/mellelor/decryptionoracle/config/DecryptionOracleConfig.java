package net.mellelor.decryptionoracle.config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.DecryptionOracleImplementation;
import net.mellelor.decryptionoracle.decryption.PublicPrivateEncryptionDecryption;
import net.mellelor.decryptionoracle.decryption.PublicPrivateEncryptionDecryptionRSAAESHybrid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the {@link DecryptionOracle}.
 * <p>
 * This configuration loads the oracle's key pair from a keystore (PKCS#12 by default) and
 * instantiates a {@link DecryptionOracleImplementation} bean.
 * </p>
 */
@Configuration
public class DecryptionOracleConfig {

	/**
	 * Logger for this configuration class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DecryptionOracleConfig.class);

	/**
	 * Keystore type for the oracle keystore (e.g. {@code "PKCS12"}).
	 */
	@Value("${oracle.keystore.type:PKCS12}")
	private String keystoreType;

	/**
	 * Path to the keystore file.
	 */
	@Value("${oracle.keystore.path}")
	private Path keystorePath;

	/**
	 * Keystore password (or empty if {@link #keystorePasswordFile} is used).
	 */
	@Value("${oracle.keystore.password:}")
	private String keystorePassword;

	/**
	 * Optional file containing the keystore password.
	 */
	@Value("${oracle.keystore.password-file:}")
	private Path keystorePasswordFile;

	/**
	 * Alias of the key entry inside the keystore.
	 */
	@Value("${oracle.key.alias}")
	private String keyAlias;

	/**
	 * Optional password for the key entry alias. If empty, the
	 * {@link #keystorePassword} is used; if that is empty too, the contents of
	 * {@link #keyPasswordFile} (or {@link #keystorePasswordFile}) are used.
	 */
	@Value("${oracle.key.password:}")
	private String keyPassword;

	/**
	 * Optional file containing the key password.
	 */
	@Value("${oracle.key.password-file:}")
	private Path keyPasswordFile;

	/**
	 * Constructs and returns the {@link DecryptionOracle} implementation, wiring
	 * in the RSA+AES hybrid encryption/decryption method and the oracle key pair.
	 *
	 * @return a fully initialized {@link DecryptionOracle} instance.
	 */
	@Bean
	public DecryptionOracle decryptionOracle() {
		try {
			// Checked before any password is resolved, so a missing or unreadable keystore fails
			// with its path in the message rather than as a load error.
			if (keystorePath == null || !Files.isReadable(keystorePath)) {
				throw new IllegalStateException("Keystore not readable at " + keystorePath);
			}
			char[] ksPass = resolveSecret(this.keystorePassword, this.keystorePasswordFile, "keystore");
			// The key password is taken from the inline key password, then the inline keystore
			// password, then the key password file if it is readable, then the keystore password
			// file. An inline keystore password therefore takes precedence over a key password
			// file.
			char[] keyPass = resolveSecret(
					(this.keyPassword != null && !this.keyPassword.isEmpty()) ? this.keyPassword : this.keystorePassword,
					(this.keyPasswordFile != null && Files.isReadable(this.keyPasswordFile)) ? this.keyPasswordFile : this.keystorePasswordFile,
					"key"
					);

			KeyStore ks = KeyStore.getInstance(this.keystoreType);
			// A wrong keystore password or a wrong keystore type fails here.
			try (InputStream in = Files.newInputStream(keystorePath)) { ks.load(in, ksPass); }

			// getKey returns null for an unknown alias. The instanceof check below rejects that
			// case as well as non-private entries.
			Key key = ks.getKey(this.keyAlias, keyPass);
			if (!(key instanceof PrivateKey)) throw new IllegalStateException("Alias " + this.keyAlias + " is not a PrivateKey");
			// The public key comes from the entry's certificate. A non-X.509 certificate throws
			// ClassCastException, which is wrapped below.
			X509Certificate cert = (X509Certificate) ks.getCertificate(this.keyAlias);
			if (cert == null) throw new IllegalStateException("No certificate for alias " + this.keyAlias);

			PrivateKey privateKey = (PrivateKey) key;
			PublicKey publicKey = cert.getPublicKey();

			PublicPrivateEncryptionDecryption ppedMethod = new PublicPrivateEncryptionDecryptionRSAAESHybrid();
			logger.info("DecryptionOracle initialized with alias '{}', keystore {}", keyAlias, keystorePath);
			return new DecryptionOracleImplementation(ppedMethod, publicKey, privateKey);
		} catch (Exception e) {
			// Every failure, including the IllegalStateExceptions above, is rethrown as one
			// RuntimeException with the cause attached, so bean creation aborts.
			throw new RuntimeException("Failed to initialize DecryptionOracle from keystore", e);
		}
	}

	/**
	 * Resolves a secret either from an inline value or from a secret file.
	 *
	 * @param inline the inline value, may be {@code null} or empty.
	 * @param file path to a file containing the secret, may be {@code null}.
	 * @param what a descriptive label for error messages (e.g. {@code "keystore"}).
	 * @return the secret as a char array.
	 * @throws Exception if no non-empty secret is found.
	 */
	private static char[] resolveSecret(String inline, Path file, String what) throws Exception {
		// A non-empty inline value always wins. It is not trimmed, but file contents are, so a
		// trailing newline in a secret file is dropped. An unreadable file is skipped silently.
		if (inline != null && !inline.isEmpty()) return inline.toCharArray();
		if (file != null && Files.isReadable(file)) {
			String s = Files.readString(file, StandardCharsets.UTF_8).trim();
			if (!s.isEmpty()) return s.toCharArray();
		}
		throw new IllegalStateException("Missing " + what + " password (provide value or *-file)");
	}
}
