/*
 * Checks the argument hash and the value semantics of EncryptedHashedArguments.
 */
package net.mellelor.decryptionoracle.decryption.arguments;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.web3j.utils.Numeric;

class EncryptedHashedArgumentsTest {

	@Test
	void argsHashIsKeccakOfTheArgumentsAndEqualBytesAreEqual() {
		final byte[] args = new byte[] { 1, 2, 3 };
		final EncryptedHashedArguments arguments = EncryptedHashedArguments.of(args, new byte[] { 9 }, new byte[] { 7, 7 });
		// Keccak-256 of 0x010203
		assertThat(Numeric.toHexString(arguments.getArgsHash())).isEqualTo("0xf1885eda54b7a053318cd41e2093220dab15d65381b1157a3633a83bfd5c9239");
		// Fresh copies with the same contents must be equal and hash alike, so equals and hashCode
		// compare array contents, not identity.
		assertThat(arguments).isEqualTo(EncryptedHashedArguments.of(args.clone(), new byte[] { 9 }, new byte[] { 7, 7 }))
		.hasSameHashCodeAs(EncryptedHashedArguments.of(args.clone(), new byte[] { 9 }, new byte[] { 7, 7 }));
	}
}
