/*
 * Runs the Deploy tool against one ganache node shared by all tests in the class and checks the
 * results on chain. A dry run only prints and saves a plan. A real run puts the oracle at the
 * predicted address, with a callback and the given fees. A reverted fee setup fails the run, and
 * the oracle itself enforces its fees and who may fulfil.
 */
package net.mellelor.decryptionoracle.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.mellelor.decryptionoracle.Ganache;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.utils.Numeric;

class DeployTest {

	/**
	 * Each test deploys anew, so contracts pile up on the shared chain but no test relies on
	 * another's deployment.
	 */
	static Ganache chain;

	@BeforeAll
	static void start() throws Exception {
		chain = new Ganache();
	}

	@AfterAll
	static void stop() {
		chain.close();
	}

	@Test
	void dryRunPrintsAndWritesThePlanOnly() throws Exception {
		final String printed = chain.deploy("--dry-run");
		assertThat(printed).contains("=== Deployment Plan ===", "DRY-RUN: no transactions sent.");
		final String predicted = Ganache.address(printed, "Predicted address:");
		// The plan path is everything printed after the 20-character label, trimmed.
		final Path plan = Path.of(printed.substring(printed.indexOf("Saved dry-run plan: ") + 20).trim());
		assertThat(Files.readString(plan)).contains("\"predictedContract\" : \"" + predicted + "\"");
		// No code at the predicted address shows that the dry run sent no deployment.
		assertThat(hasCode(predicted)).isFalse();
	}

	@Test
	void deploysOracleAtPredictedAddressWithDummyAndFees() throws Exception {
		// Removes that compiled bytecode file first, so this run does not start with it in place.
		Files.deleteIfExists(Path.of("target/solc/CallDecryptionOracle.bin"));
		final String printed = chain.deploy("--set", "deploy.fee.decryptWei=11", "--set", "deploy.fee.verifyWei=12", "--set", "deploy.fee.generateWei=13");
		final String oracle = Ganache.address(printed, "DecryptionOracle deployed @");
		assertThat(oracle).isEqualTo(Ganache.address(printed, "Predicted address:"));
		assertThat(hasCode(Ganache.address(printed, "DummyDecryptionOracleCallback @"))).isTrue();
		assertThat(chain.fees(oracle)).containsExactly(BigInteger.valueOf(11), BigInteger.valueOf(12), BigInteger.valueOf(13));
	}

	@Test
	void revertedSetFeesFailsTheDeployment() {
		// The low gas limit for calls is meant to make the setFees transaction revert; the tool
		// must then throw an exception naming setFees.
		assertThatThrownBy(() -> chain.deploy("--set", "deploy.fee.decryptWei=1", "--set", "deploy.gasLimitCall=40000", "--set", "deploy.skipCallback=true"))
		.isInstanceOf(IllegalStateException.class).hasMessageContaining("setFees");
	}

	@Test
	void oracleRefusesRequestBelowFeeAndFulfilFromOthers() throws Exception {
		// eth_call only simulates, so these checks spend no gas and leave the chain unchanged.
		final String oracle = Ganache.address(chain.deploy("--set", "deploy.fee.generateWei=10"), "DecryptionOracle deployed @");
		final Function request = new Function("requestEncryptedHashedKeyGeneration", List.of(new DynamicBytes(new byte[] { 1 })), List.of());
		assertThat(call(oracle, request, BigInteger.TEN).hasError()).isFalse();
		// The generation fee is 10 wei, so 10 passes and 9 is refused with the contract's revert
		// reason.
		assertThat(call(oracle, request, BigInteger.valueOf(9)).getError().getMessage()).contains("fee too low");
		final Function fulfil = new Function("fulfillDecryption", List.of(new Uint256(1), new Bool(true), new DynamicBytes(new byte[0])), List.of());
		// USER is not the oracle account, so fulfilling is refused.
		assertThat(call(oracle, fulfil, BigInteger.ZERO).getError().getMessage()).contains("not oracle");
	}

	private static EthCall call(String to, Function function, BigInteger value) throws Exception {
		return chain.web3j.ethCall(Transaction.createFunctionCallTransaction(Ganache.USER.getAddress(), null, null, null, to, value,
				FunctionEncoder.encode(function)), DefaultBlockParameterName.LATEST).send();
	}

	private static boolean hasCode(String address) throws Exception {
		// eth_getCode returns 0x for an address without code, which is empty once the prefix is
		// removed.
		return !Numeric.cleanHexPrefix(chain.web3j.ethGetCode(address, DefaultBlockParameterName.LATEST).send().getCode()).isEmpty();
	}
}
