/*
 * Deploys the oracle and the dummy callback on a ganache node and starts the full Spring service
 * against them. The main test drives requests through the dummy contract and reads back the
 * answers the service stored there. Further tests exercise Web3JListener's polling directly and
 * the gas fee configuration. Mockito spies on the web3j client make the first node call of a kind
 * fail. Requests are sent as USER through Ganache.send, and await polls the dummy's public getters
 * until the asynchronous answers arrive.
 */
package net.mellelor.decryptionoracle.web3j;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mellelor.decryptionoracle.DecryptionOracleApplication;
import net.mellelor.decryptionoracle.Ganache;
import net.mellelor.decryptionoracle.TestKeystore;
import net.mellelor.decryptionoracle.config.GasFeeConfig;
import net.mellelor.decryptionoracle.config.GasFeeProperties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.Request;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.gas.ContractEIP1559GasProvider;
import org.web3j.utils.Numeric;

/**
 * The service started with the listener on answers the requests that the dummy callback sends.
 */
class DecryptionOracleRequestListenerTest {

	/**
	 * Shared by all tests: one chain, one deployment and one running service, set up once and
	 * closed with the service first.
	 */
	@TempDir
	static Path dir;
	static Ganache chain;
	static String oracle;
	static String dummy;
	static ConfigurableApplicationContext service;

	@BeforeAll
	static void start() throws Exception {
		chain = new Ganache();
		final String printed = chain.deploy();
		oracle = Ganache.address(printed, "DecryptionOracle deployed @");
		dummy = Ganache.address(printed, "DummyDecryptionOracleCallback @");
		// The keystore is created per run in the temporary directory. The other settings come from
		// stubs/local.properties, with the node URL and the oracle address overridden.
		service = new SpringApplicationBuilder(DecryptionOracleApplication.class).run(
				"--spring.config.additional-location=file:stubs/local.properties", "--spring.main.keep-alive=false",
				"--ethereum.rpcUrl=" + chain.url, "--ethereum.contract=" + oracle,
				"--oracle.keystore.path=" + TestKeystore.create(dir, "oracle", "secret123"), "--oracle.keystore.password=secret123");
	}

	@AfterAll
	static void stop() {
		service.close();
		chain.close();
	}

	@Test
	void dummyCallbackGetsKeyDecryptionDenialAndVerification() throws Exception {
		final byte[] transaction = "transfer 1".getBytes(StandardCharsets.UTF_8);
		final BigInteger generation = requestId(request("requestEncryptedHashedKeyGeneration", new DynamicBytes(transaction)));
		// The service answers asynchronously, so the test waits until the dummy has stored the
		// answer to this very request id.
		await(() -> generation.equals(state("generationRequestId", new TypeReference<Uint256>() {})));
		final byte[] encryptedKey = (byte[]) state("encryptedKey", new TypeReference<DynamicBytes>() {});
		final byte[] hashedKey = (byte[]) state("hashedKey", new TypeReference<DynamicBytes>() {});

		// Both requests are in flight before the wait, and the check passes whichever order they
		// are answered in.
		final BigInteger decryption = requestId(request("requestDecryption", new DynamicBytes(encryptedKey), new DynamicBytes(transaction)));
		final BigInteger verification = requestId(request("requestVerification", new DynamicBytes(encryptedKey)));
		await(() -> decryption.equals(state("decryptionRequestId", new TypeReference<Uint256>() {}))
				&& verification.equals(state("verificationRequestId", new TypeReference<Uint256>() {})));
		// The decrypted release key text names the dummy as its contract, since the dummy sent the
		// generation request.
		assertThat(state("decryptionSuccess", new TypeReference<Bool>() {})).isEqualTo(true);
		assertThat(new String((byte[]) state("decryptedKey", new TypeReference<DynamicBytes>() {}), StandardCharsets.UTF_8))
		.contains("contract=\"" + dummy + "\"");
		assertThat(state("verifiedKeyContract", new TypeReference<Utf8String>() {})).isEqualTo(dummy);
		assertThat(state("verifiedTransaction", new TypeReference<DynamicBytes>() {})).isEqualTo(transaction);
		assertThat(state("verifiedHashedKey", new TypeReference<DynamicBytes>() {})).isEqualTo(hashedKey);

		// The transaction bytes differ from those the key was generated for, so the service
		// answers with a denial.
		final BigInteger denial = requestId(request("requestDecryption", new DynamicBytes(encryptedKey), new DynamicBytes(new byte[] { 2 })));
		await(() -> denial.equals(state("decryptionRequestId", new TypeReference<Uint256>() {})));
		assertThat(state("decryptionSuccess", new TypeReference<Bool>() {})).isEqualTo(false);
		assertThat((byte[]) state("decryptedKey", new TypeReference<DynamicBytes>() {})).isEmpty();
	}

	@Test
	void pollingDeliversRequestLogsInOrder() throws Exception {
		final List<Log> logs = new CopyOnWriteArrayList<>();
		final BigInteger last = chain.web3j.ethBlockNumber().send().getBlockNumber();
		try (var handle = new Web3JListener(chain.web3j, 200).listenToLogsPolling(oracle, new DefaultBlockParameterNumber(last), logs::add, e -> {})) {
			// Two requests go directly from USER to the oracle and one goes through the dummy;
			// their ids must arrive in the order they were sent.
			final List<BigInteger> ids = List.of(
					requestId(chain.send(oracle, new Function("requestVerification", List.of(new DynamicBytes(new byte[] { 1 })), List.of()), BigInteger.ZERO)),
					requestId(request("requestEncryptedHashedKeyGeneration", new DynamicBytes(new byte[] { 2 }))),
					requestId(chain.send(oracle, new Function("requestEncryptedHashedKeyGeneration", List.of(new DynamicBytes(new byte[] { 3 })), List.of()), BigInteger.ZERO)));
			await(() -> logs.size() >= 3);
			// Topic 1 of each request log is its request id.
			assertThat(logs).extracting(log -> Numeric.toBigInt(log.getTopics().get(1))).containsExactlyElementsOf(ids);
		}
	}

	@Test
	void pollingFromLatestSkipsHistoryWhenTheFirstBlockNumberFails() throws Exception {
		final Web3j web3j = spy(chain.web3j);
		// The spy's first ethBlockNumber call throws and later calls reach the node. The listener
		// must therefore cope with a failed first lookup while starting from latest.
		doReturn(failing()).doCallRealMethod().when(web3j).ethBlockNumber();
		// The two requests made before listening starts form the history that must not be
		// delivered.
		final BigInteger old = requestId(request("requestVerification", new DynamicBytes(new byte[] { 4 })));
		request("requestVerification", new DynamicBytes(new byte[] { 5 }));
		final List<Log> logs = new CopyOnWriteArrayList<>();
		try (var handle = new Web3JListener(web3j, 200).listenToLogsPolling(oracle, DefaultBlockParameterName.LATEST, logs::add, e -> {})) {
			// A request made after the start must still arrive, which also shows the listener is
			// running before the negative check below.
			final BigInteger id = requestId(request("requestVerification", new DynamicBytes(new byte[] { 6 })));
			await(() -> logs.stream().anyMatch(log -> id.equals(Numeric.toBigInt(log.getTopics().get(1)))));
			assertThat(logs).extracting(log -> Numeric.toBigInt(log.getTopics().get(1))).doesNotContain(old);
		}
	}

	@Test
	void gasProviderAsksForTheChainIdAgainWhenTheFirstQueryFails() throws Exception {
		final Web3j web3j = spy(chain.web3j);
		// Only the first chain id query fails; the gas provider must ask again and end up with
		// 1337.
		doReturn(failing()).doCallRealMethod().when(web3j).ethChainId();
		assertThat(new GasFeeConfig().contractGasProvider(web3j, new GasFeeProperties()).getChainId()).isEqualTo(1337);
	}

	@Test
	void gasProviderKeepsTipFloorAndFeeCap() {
		final GasFeeProperties props = new GasFeeProperties();
		// 60 gwei is 60 × 10^9 = 60_000_000_000 wei, the value both assertions below expect.
		props.setMaxFeeGwei(60);
		final ContractEIP1559GasProvider gas = new GasFeeConfig().contractGasProvider(chain.web3j, props);
		assertThat(gas.getChainId()).isEqualTo(1337);
		// the node suggests a 1 gwei tip, below the 60 gwei floor
		assertThat(gas.getMaxPriorityFeePerGas("fulfillDecryption")).isEqualTo(BigInteger.valueOf(60_000_000_000L));
		// twice the base fee plus the tip is above the cap
		assertThat(gas.getMaxFeePerGas("fulfillDecryption")).isEqualTo(BigInteger.valueOf(60_000_000_000L));
	}

	private static TransactionReceipt request(String name, Type<?>... args) throws Exception {
		// The dummy's request functions take the oracle address as their first argument, followed
		// by the request's own arguments; no value is sent.
		final List<Type> inputs = new ArrayList<>(List.of(new Address(oracle)));
		inputs.addAll(List.of(args));
		return chain.send(dummy, new Function(name, inputs, List.of()), BigInteger.ZERO);
	}

	/** A node call that fails as if the node could not be reached. */
	private static Request<?, ?> failing() throws IOException {
		// Its send throws IOException, which is how a failed node connection surfaces from web3j.
		final Request<?, ?> request = mock(Request.class);
		doThrow(new IOException("node not reachable")).when(request).send();
		return request;
	}

	private static BigInteger requestId(TransactionReceipt receipt) {
		// The first log of the receipt is taken as the oracle's request event, whose topic 1 is
		// the request id.
		return Numeric.toBigInt(receipt.getLogs().get(0).getTopics().get(1));
	}

	private static <T extends Type<?>> Object state(String name, TypeReference<T> type) throws Exception {
		// Reads a public getter of the dummy contract.
		return chain.call(dummy, name, type);
	}

	/** Waits up to a minute; the service's node client polls for new logs every 15 seconds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks every 250 ms and fails the assertion once a minute has passed without the
		// condition holding.
		for (long end = System.currentTimeMillis() + 60_000; !condition.call(); Thread.sleep(250)) {
			assertThat(System.currentTimeMillis()).as("answer in time").isLessThan(end);
		}
	}
}
