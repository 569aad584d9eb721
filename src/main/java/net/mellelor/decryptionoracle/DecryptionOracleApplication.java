/*
 * Boots the Spring application from this package, so component scanning and auto-configuration
 * pick up the service's beans and listeners.
 */
package net.mellelor.decryptionoracle;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the decryption oracle service.
 */
@SpringBootApplication
public class DecryptionOracleApplication {

	public static void main(String[] args) {
		SpringApplication.run(DecryptionOracleApplication.class, args);
	}
}
