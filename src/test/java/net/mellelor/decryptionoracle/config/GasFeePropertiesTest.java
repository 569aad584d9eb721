/*
 * Checks the per-function gas limit lookup.
 */
package net.mellelor.decryptionoracle.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class GasFeePropertiesTest {

	@Test
	void limitForTakesPerFunctionLimitElseDefault() {
		final GasFeeProperties props = new GasFeeProperties();
		props.setLimitDefault(500_000);
		props.setLimitFulfillDecryption(300_000L);
		// Only fulfillDecryption has its own limit; other names and null fall back to the default
		// of 500,000.
		assertThat(props.limitFor("fulfillDecryption")).isEqualTo(300_000);
		assertThat(props.limitFor("fulfillVerification")).isEqualTo(500_000);
		assertThat(props.limitFor(null)).isEqualTo(500_000);
	}
}
