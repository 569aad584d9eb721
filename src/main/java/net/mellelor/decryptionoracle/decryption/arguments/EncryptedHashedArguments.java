package net.mellelor.decryptionoracle.decryption.arguments;

import java.util.Arrays;
import java.util.Objects;

import org.web3j.crypto.Hash;

/**
 * Container for hybrid-encrypted function arguments + commitment.
 * <p>
 * - {@code argsHash}: keccak256(abiEncodedArgs), exactly 32 bytes (bytes32-ready in Solidity)
 * - {@code publicKeyId}: bytes linking to the oracle's public key (e.g., blockchainBased k)
 * - {@code ciphertext}: raw bytes produced by your hybrid encryption (envelope)
 */
public class EncryptedHashedArguments {

	/**
	 * The arrays are stored and returned as given, so callers share them. Only nulls are rejected;
	 * lengths are not checked.
	 */
	private final byte[] argsHash;      // 32 bytes (keccak256)
	private final byte[] publicKeyId;
	private final byte[] ciphertext;

	/**
	 * Constructs a new EncryptedHashedArguments instance.
	 *
	 * @param argsHash     Keccak-256 of the ABI-encoded arguments (32 bytes).
	 * @param publicKeyId  Identifier of the oracle public key.
	 * @param ciphertext   Hybrid-encrypted payload.
	 */
	public EncryptedHashedArguments(
			final byte[] argsHash,
			final byte[] publicKeyId,
			final byte[] ciphertext
			) {
		this.argsHash = Objects.requireNonNull(argsHash, "argsHash must not be null");
		this.publicKeyId = Objects.requireNonNull(publicKeyId, "publicKeyId must not be null");
		this.ciphertext = Objects.requireNonNull(ciphertext, "ciphertext must not be null");
	}

	/**
	 * Computes Keccak-256(abiEncodedArguments).
	 *
	 * @param abiEncodedArguments ABI-encoded function arguments (no selector)
	 * @return 32-byte keccak256 hash
	 */
	public static byte[] computeArgsHash(
			final byte[] abiEncodedArguments
			) {
		Objects.requireNonNull(abiEncodedArguments, "abiEncodedArguments must not be null");
		// Hash.sha3 is Keccak-256, giving 32 bytes.
		return Hash.sha3(abiEncodedArguments);
	}

	/**
	 * Builds from raw ABI-encoded arguments and a hybrid ciphertext.
	 *
	 * @param abiEncodedArguments ABI-encoded function arguments
	 * @param publicKeyId         id of the oracle public key
	 * @param ciphertext          hybrid ciphertext
	 * @return new container with computed {@code argsHash}
	 */
	public static EncryptedHashedArguments of(
			final byte[] abiEncodedArguments,
			final byte[] publicKeyId,
			final byte[] ciphertext
			) {
		final byte[] argsHash = computeArgsHash(abiEncodedArguments);
		return new EncryptedHashedArguments(argsHash, publicKeyId, ciphertext);
	}

	/**
	 * Returns the Keccak-256 hash of ABI-encoded arguments (32 bytes).
	 *
	 * @return args hash
	 */
	public byte[] getArgsHash() {
		return argsHash;
	}

	/**
	 * Returns the id of the oracle public key used to encrypt.
	 *
	 * @return public key id bytes
	 */
	public byte[] getPublicKeyId() {
		return publicKeyId;
	}

	/**
	 * Returns the hybrid ciphertext payload.
	 *
	 * @return ciphertext bytes
	 */
	public byte[] getCiphertext() {
		return ciphertext;
	}

	@Override
	public String toString() {
		// Only the ciphertext length is printed, not its bytes.
		return "EncryptedHashedArguments{"
				+ "argsHash=" + bytesToHex(argsHash)
				+ ", publicKeyId=" + bytesToHex(publicKeyId)
				+ ", ciphertext.len=" + (ciphertext == null ? 0 : ciphertext.length)
				+ '}';
	}

	/**
	 * Minimal helper to print bytes as hex.
	 */
	private static String bytesToHex(final byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		final StringBuilder sb = new StringBuilder(2 * bytes.length);
		for (final byte b : bytes) {
			// The mask keeps one nibble after sign extension, e.g. (byte)0xAF gives 'a' then 'f'.
			// Output is lowercase, two characters per byte, with no prefix.
			sb.append(Character.forDigit((b >>> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EncryptedHashedArguments)) {
			return false;
		}
		final EncryptedHashedArguments that = (EncryptedHashedArguments) o;
		// Equality and hashCode compare array contents, so two instances built from equal bytes
		// are equal.
		return Arrays.equals(argsHash, that.argsHash)
				&& Arrays.equals(publicKeyId, that.publicKeyId)
				&& Arrays.equals(ciphertext, that.ciphertext);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(argsHash);
		result = 31 * result + Arrays.hashCode(publicKeyId);
		result = 31 * result + Arrays.hashCode(ciphertext);
		return result;
	}
}
