/*
 * Builds only DecryptionOracleConfig against a freshly generated RSA keystore. It checks that the
 * resulting DecryptionOracle binds keys to a contract and a transaction. It also checks that bad
 * keystore settings stop startup with a clear root cause.
 */
package net.mellelor.decryptionoracle.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.mellelor.decryptionoracle.TestKeystore;
import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DecryptionOracleConfigTest {

	/**
	 * An arbitrary lowercase address that the generated keys are bound to.
	 */
	private static final String CONTRACT = "0x5b1869d9a4c187f2eaa108f3062412ecf0526b24";

	@TempDir
	static Path dir;
	static Path keystore;

	private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(DecryptionOracleConfig.class);

	@BeforeAll
	static void createKeystore() throws Exception {
		keystore = TestKeystore.create(dir, "oracle", "secret123");
	}

	@Test
	void generatedKeyVerifiesAndDecryptsOnlyForItsContractAndTransaction() {
		runner.withPropertyValues("oracle.keystore.path=" + keystore, "oracle.keystore.password=secret123", "oracle.key.alias=oracle")
		.run(context -> {
			final DecryptionOracle oracle = context.getBean(DecryptionOracle.class);
			final byte[] transaction = "tx-1".getBytes(StandardCharsets.UTF_8);
			final EncryptedHashedKey key = oracle.generateEncryptedHashedKey(CONTRACT, transaction);

			final KeyVerification verification = oracle.verify(key.getEncryptedKey());
			assertThat(verification.getContract()).isEqualTo(CONTRACT);
			assertThat(verification.getTransaction()).isEqualTo(transaction);
			assertThat(verification.getHashedKey()).isEqualTo(key.getHashedKey());

			// With the matching contract and transaction, decryptIfVerified returns exactly what
			// plain decrypt gives. Changing either one, as below, yields an empty Optional.
			assertThat(oracle.decryptIfVerified(key.getEncryptedKey(), CONTRACT, transaction)).hasValue(oracle.decrypt(key.getEncryptedKey()));
			assertThat(oracle.decryptIfVerified(key.getEncryptedKey(), "0x0000000000000000000000000000000000000001", transaction)).isEmpty();
			assertThat(oracle.decryptIfVerified(key.getEncryptedKey(), CONTRACT, "tx-2".getBytes(StandardCharsets.UTF_8))).isEmpty();
			// a key bound to the chain-qualified contract decrypts for the plain address
			final byte[] qualified = oracle.generateEncryptedHashedKey("eip155:1:" + CONTRACT, transaction).getEncryptedKey();
			assertThat(oracle.decryptIfVerified(qualified, CONTRACT, transaction)).isPresent();
		});
	}

	@Test
	void missingKeystoreFails() {
		// The failure's root cause must carry the missing path verbatim.
		runner.withPropertyValues("oracle.keystore.path=" + dir.resolve("none.p12"), "oracle.keystore.password=secret123", "oracle.key.alias=oracle")
		.run(context -> assertThat(context).getFailure().hasRootCauseMessage("Keystore not readable at " + dir.resolve("none.p12")));
	}

	@Test
	void passwordFileWithTrailingNewlineIsRead() throws Exception {
		// The password is written with a trailing newline; the context only starts if the keystore
		// opens, so the newline must not become part of the password.
		final Path passwordFile = Files.writeString(dir.resolve("password"), "secret123\n");
		runner.withPropertyValues("oracle.keystore.path=" + keystore, "oracle.keystore.password-file=" + passwordFile, "oracle.key.alias=oracle")
		.run(context -> assertThat(context).hasSingleBean(DecryptionOracle.class));
	}

	@Test
	void unknownAliasFails() {
		// The keystore holds only the alias oracle, so asking for other must fail with a message
		// naming that alias.
		runner.withPropertyValues("oracle.keystore.path=" + keystore, "oracle.keystore.password=secret123", "oracle.key.alias=other")
		.run(context -> assertThat(context).getFailure().hasRootCauseMessage("Alias other is not a PrivateKey"));
	}
}
