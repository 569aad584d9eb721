/*
 * Starts a ganache node as a child process for integration tests and waits until it answers
 * JSON-RPC. Tests then get a web3j client plus helpers: send signs a contract call as USER and
 * waits for it to be mined, and call reads a public getter. deploy and printed run the
 * command-line tools and capture their stdout, and address pulls a printed address back out.
 * Whoever creates an instance must close it, which stops both the client and the node.
 */
package net.mellelor.decryptionoracle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.mellelor.decryptionoracle.util.Deploy;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;

/**
 * A local chain for tests: ganache from stubs/node_modules on a free loopback port, with its
 * deterministic wallet and chain id 1337.
 */
public final class Ganache implements AutoCloseable {

	public static final Credentials OWNER = Credentials.create("0x4b68843b8f0ddb962547b1458b41c776675272fbfc23b25ac655d5811cf76dad");
	public static final Credentials USER = Credentials.create("0x65355b5bf06603320287e3d1ded5576a308f5c21927843d565d70bdde8fe026f");

	private final Process process;
	public final String url;
	public final Web3j web3j;

	public Ganache() throws Exception {
		final int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so that
		// ganache can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
		url = "http://127.0.0.1:" + port;
		// stdout is discarded to keep test output short, while stderr is inherited so that node
		// failures stay visible.
		process = new ProcessBuilder("node", "stubs/node_modules/.bin/ganache", "--wallet.deterministic", "--chain.chainId", "1337",
				"--server.host", "127.0.0.1", "--server.port", String.valueOf(port), "--logging.quiet")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		web3j = Web3j.build(new HttpService(url));
		// Polls the chain id every 200 ms. After 102 failed attempts (about 20 s) it stops the
		// process and rethrows the last error, so a failed constructor leaves no node running.
		for (int i = 0; ; i++) {
			try { web3j.ethChainId().send(); return; } catch (Exception e) { if (i > 100) { close(); throw e; } }
			Thread.sleep(200);
		}
	}

	/** Sends a call of a contract function from {@link #USER}. */
	public TransactionReceipt send(String to, Function function, BigInteger value) throws Exception {
		// Polls for the receipt every 200 ms, at most 50 times, so a transaction has about 10 s to
		// be mined.
		final var receipts = new PollingTransactionReceiptProcessor(web3j, 200, 50);
		final var txManager = new RawTransactionManager(web3j, USER, 1337, receipts);
		// Uses the node's gas price and a fixed 3,000,000 gas limit, so no gas estimate is
		// requested.
		final var sent = txManager.sendTransaction(web3j.ethGasPrice().send().getGasPrice(), BigInteger.valueOf(3_000_000), to,
				FunctionEncoder.encode(function), value);
		// A rejection by the node becomes an exception here; otherwise the receipt is returned
		// without its status being checked.
		if (sent.hasError()) throw new IllegalStateException(sent.getError().getMessage());
		return receipts.waitForTransactionReceipt(sent.getTransactionHash());
	}

	/** Reads a public value of a contract. */
	public <T extends Type<?>> Object call(String to, String name, TypeReference<T> type) throws Exception {
		final Function function = new Function(name, List.of(), List.of(type));
		final String data = web3j.ethCall(Transaction.createEthCallTransaction(null, to, FunctionEncoder.encode(function)),
				DefaultBlockParameterName.LATEST).send().getValue();
		// Returns the Java value of the first output, e.g. a BigInteger for Uint256 or a byte[]
		// for DynamicBytes.
		return FunctionReturnDecoder.decode(data, function.getOutputParameters()).get(0).getValue();
	}

	/** The oracle contract's decryption, verification and generation fees. */
	public List<Object> fees(String oracle) throws Exception {
		return List.of(call(oracle, "feeDecrypt", new TypeReference<Uint256>() {}), call(oracle, "feeVerify", new TypeReference<Uint256>() {}),
				call(oracle, "feeGenerate", new TypeReference<Uint256>() {}));
	}

	/** Runs Deploy with stubs/local.properties on this chain and returns what it printed. */
	public String deploy(String... args) throws Exception {
		final String[] all = Stream.concat(Stream.of("--config=stubs/local.properties", "--set", "ethereum.rpcUrl=" + url), Stream.of(args))
				.toArray(String[]::new);
		return printed(() -> Deploy.main(all));
	}

	public interface Main { void run() throws Exception; }

	/** Runs a command-line tool and returns what it printed. */
	public static String printed(Main main) throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for an autoflushing UTF-8 buffer. The finally block restores it
		// and echoes what was captured even when the tool throws, so the output still shows in the
		// test log.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(out);
			out.print(buffer.toString(StandardCharsets.UTF_8));
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** The address printed after the label. */
	public static String address(String printed, String label) {
		// The label is matched literally, then any whitespace, then a 0x address of exactly 40 hex
		// digits; only the first match counts.
		final Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(0x[0-9a-fA-F]{40})").matcher(printed);
		if (!m.find()) throw new AssertionError("No " + label + " in " + printed);
		return m.group(1);
	}

	@Override
	public void close() {
		web3j.shutdown();
		process.destroy();
	}
}
