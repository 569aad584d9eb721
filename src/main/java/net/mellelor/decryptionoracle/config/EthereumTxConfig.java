package net.mellelor.decryptionoracle.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;
import org.web3j.tx.gas.DefaultGasProvider;

/**
 * Spring configuration for Ethereum transaction handling.
 * <p>
 * Enabled only if the property {@code ethereum.tx.enabled} is set to {@code true}.
 * This config sets up a {@link Credentials} bean based on a private key,
 * a {@link TransactionManager} using EIP-155 signing, and a
 * {@link DefaultGasProvider}.
 * </p>
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "ethereum.tx.enabled", havingValue = "true")
public class EthereumTxConfig {

	/**
	 * Creates Credentials from the configured private key.
	 * <p>
	 * Accepts private keys with or without the leading {@code 0x} and validates length & hex.
	 * </p>
	 */
	@Bean
	Credentials credentials(@Value("${ethereum.sender.privateKey:}") String pkHex) {
		// The property defaults to empty, so the value is never null here, only possibly blank.
		String pk = pkHex.trim();
		if (pk.isBlank()) {
			throw new IllegalStateException("ethereum.sender.privateKey is required when ethereum.tx.enabled=true");
		}
		// Only one prefix is stripped, so that the length check below counts only hex digits: "0x"
		// plus 64 digits is 66 characters and passes.
		if (pk.startsWith("0x") || pk.startsWith("0X")) pk = pk.substring(2);
		if (pk.length() != 64 || !pk.matches("[0-9a-fA-F]+")) {
			throw new IllegalArgumentException("Invalid ethereum.sender.privateKey: must be 64 hex chars (optionally 0x-prefixed)");
		}
		return Credentials.create(pk);
	}

	/**
	 * Creates a {@link TransactionManager} that signs transactions with the configured credentials and chain ID.
	 *
	 * @param web3j the web3j instance.
	 * @param credentials the credentials to use for signing.
	 * @param chainId the chain ID to use for signing (EIP-155).
	 * @return a TransactionManager instance.
	 */
	@Bean
	TransactionManager txManager(Web3j web3j, Credentials credentials, @Value("${ethereum.chainId:1}") long chainId) {
		// Signatures are bound to this chain ID, which defaults to 1 when unset. It has to match
		// the chain of the connected node.
		return new RawTransactionManager(web3j, credentials, chainId);
	}

	/**
	 * Creates a default gas provider for use with contracts.
	 *
	 * @return a ContractGasProvider instance.
	 */
	@Bean
	ContractGasProvider gasProvider() {
		return new DefaultGasProvider();
	}

}
