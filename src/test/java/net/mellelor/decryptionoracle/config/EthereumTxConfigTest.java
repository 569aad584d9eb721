/*
 * Checks how credentials parses an owner private key from a string.
 */
package net.mellelor.decryptionoracle.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class EthereumTxConfigTest {

	private final EthereumTxConfig config = new EthereumTxConfig();

	@Test
	void credentialsTakePrefixedKeyAndRefuseBlankOrWrongLength() {
		// Surrounding spaces and the 0x prefix are accepted, and the key yields the address below.
		assertThat(config.credentials(" 0x4a5a780d0c115a815eda3050dd3fa9458997e6b42b499d32a31f88f2568c961d ").getAddress())
		.isEqualTo("0x90f8bf6a479f320ead074411a4b0e7944ea8c9c1");
		assertThatThrownBy(() -> config.credentials("  ")).isInstanceOf(IllegalStateException.class);
		// Two hex digits short of 64, so the key itself is rejected.
		assertThatThrownBy(() -> config.credentials("0x4a5a780d0c115a815eda3050dd3fa9458997e6b42b499d32a31f88f2568c96"))
		.isInstanceOf(IllegalArgumentException.class);
	}
}
