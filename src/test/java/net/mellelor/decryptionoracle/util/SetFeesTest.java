/*
 * Runs the SetFees tool on a freshly deployed oracle. It checks that fees change only with
 * --no-dry-run and that a wrong expected chain id stops the tool before anything is sent.
 */
package net.mellelor.decryptionoracle.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Stream;

import net.mellelor.decryptionoracle.Ganache;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.web3j.protocol.core.DefaultBlockParameterName;

class SetFeesTest {

	static Ganache chain;
	static String oracle;

	@BeforeAll
	static void deploy() throws Exception {
		chain = new Ganache();
		// Deployed once for the class, with a decryption fee of 5 and deploy.skipCallback set.
		oracle = Ganache.address(chain.deploy("--set", "deploy.fee.decryptWei=5", "--set", "deploy.skipCallback=true"), "DecryptionOracle deployed @");
	}

	@AfterAll
	static void stop() {
		chain.close();
	}

	@Test
	void dryRunLeavesFeesAndNoDryRunSetsThem() throws Exception {
		final List<Object> before = chain.fees(oracle);
		setFees("--set", "fees.allWei=21");
		assertThat(chain.fees(oracle)).isEqualTo(before);
		setFees("--set", "fees.allWei=21", "--set", "fees.decryptWei=22", "--no-dry-run");
		// allWei sets all three fees to 21 and decryptWei then overrides the decryption fee,
		// giving (22, 21, 21) in the order decrypt, verify, generate.
		assertThat(chain.fees(oracle)).containsExactly(BigInteger.valueOf(22), BigInteger.valueOf(21), BigInteger.valueOf(21));
	}

	@Test
	void otherChainIdAbortsBeforeSending() throws Exception {
		final BigInteger nonce = ownerNonce();
		assertThatThrownBy(() -> setFees("--set", "fees.allWei=99", "--set", "deploy.expectedChainId=1", "--no-dry-run"))
		.isInstanceOf(IllegalStateException.class).hasMessageContaining("deploy.expectedChainId=1");
		// The owner account's pending nonce also counts queued transactions, so an unchanged value
		// shows nothing was submitted from it.
		assertThat(ownerNonce()).isEqualTo(nonce);
	}

	private static void setFees(String... args) throws Exception {
		// Each run gets the local config, this chain's URL and the deployed oracle before the
		// test's own arguments.
		final String[] all = Stream.concat(Stream.of("--config=stubs/local.properties", "--set", "ethereum.rpcUrl=" + chain.url,
				"--set", "ethereum.contract=" + oracle), Stream.of(args)).toArray(String[]::new);
		Ganache.printed(() -> SetFees.main(all));
	}

	private static BigInteger ownerNonce() throws Exception {
		return chain.web3j.ethGetTransactionCount(Ganache.OWNER.getAddress(), DefaultBlockParameterName.PENDING).send().getTransactionCount();
	}
}
