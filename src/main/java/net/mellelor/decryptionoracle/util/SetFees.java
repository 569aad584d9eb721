/*
 * Reads a properties file plus command-line overrides, connects to a JSON-RPC node, and prints the
 * contract's three current fees next to the target fees resolved from configuration. Unless
 * dry-run mode is turned off, it then sends one setFees transaction signed with the owner key,
 * waits for its receipt and reads the fees again. The argument helpers run first, and the property
 * helpers turn the merged Properties into typed values. callViewUint reads the fees before and
 * after, while sendAny and ensureOk submit the transaction. Dry-run is the default, so nothing is
 * sent unless it is disabled explicitly.
 */
package net.mellelor.decryptionoracle.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.admin.Admin;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;

/**
 * <p> Updates the fees within the decryption oracle smart contract.</p>
 *
 * <p> The fees are updated for all activities of the smart-contract.</p>
 */

public class SetFees  {

	/**
	 * Sets all activation-fees in the smart contract.
	 * @param args Command line arguments.
	 * @throws Exception If an error occurs.
	 */
	public static void main(String[] args) throws Exception {
		// Accepts both "--config=path" and "--config path", and the first argument matching any
		// alias wins.
		final String cfgPath = arg(args, "--config", "-c");
		// Deploy flags take precedence, so when both a deploy flag and a dry-run flag are given,
		// the transaction is sent.
		final boolean forceDeploy = hasFlag(args, "--no-dry-run", "--deploy", "-Y");
		final boolean forceDry    = hasFlag(args, "--dry-run", "--dryrun", "-n");

		if (cfgPath == null) {
			System.err.println("Usage:\n  mvn -q exec:java -Dexec.mainClass=net.mellelor.decryptionoracle.util.SetFees -Dexec.args=\"--config=/path/to/application.properties [--dry-run|--no-dry-run] [--set key=value]\"");
			// Exits with status 2 before any file is read or any node is contacted.
			System.exit(2);
		}

		// Load properties file and overlay --set overrides
		final Properties p = new Properties();
		// The file is loaded before the overrides are applied, so any --set entry replaces the
		// same key from the file.
		try (InputStream in = Files.newInputStream(Path.of(cfgPath))) { p.load(in); }
		final Map<String,String> sets = parseSets(args);
		sets.forEach(p::setProperty);

		// Required deploy inputs
		final String rpcUrl   = req(p, "ethereum.rpcUrl");
		final String ownerPk  = req(p, "deploy.owner.privateKey"); // must be the contract owner
		final String contract = req(p, "ethereum.contract");
		final Long   expectCid= optLong(p, "deploy.expectedChainId", null); // optional sanity check

		// Target fees: read from `fees` block But still default from deploy block
		final BigInteger allWei    = big(p, "fees.allWei", null);
		// Each fee falls back in order through its own fees key, its deploy key, fees.allWei, then
		// zero. With only fees.allWei=5 set, all three fees become 5; with nothing set, all become
		// 0.
		final BigInteger feeDec    = firstNonNull(big(p,"fees.decryptWei",null), big(p,"deploy.fee.decryptWei",null), allWei, BigInteger.ZERO);
		final BigInteger feeVer    = firstNonNull(big(p,"fees.verifyWei",null),  big(p,"deploy.fee.verifyWei",null),  allWei, BigInteger.ZERO);
		final BigInteger feeGen    = firstNonNull(big(p,"fees.generateWei",null),big(p,"deploy.fee.generateWei",null),allWei, BigInteger.ZERO);
		final BigInteger gasLimitCall = big(p, "fees.gasLimitCall", BigInteger.valueOf(200_000));

		// Dry run (default TRUE). --set fees.dryRun=false or --no-dry-run overrides.
		final boolean dryRun = forceDeploy ? false : (forceDry || bool(p, "fees.dryRun", true));

		// === Web3j / init ===
		final Web3j web3 = Web3j.build(new HttpService(rpcUrl));
		final Admin admin = Admin.build(new HttpService(rpcUrl)); // web3j's extended client contains JSON RPC calls for nodes (as ethChainId)
		final String client = web3.web3ClientVersion().send().getWeb3ClientVersion();
		final long chainId = admin.ethChainId().send().getChainId().longValue();
		// Stops before any fee is read or anything is signed when the node's chain differs from
		// the configured one.
		if (expectCid != null && expectCid.longValue() != chainId) {
			throw new IllegalStateException("Connected chainId=" + chainId + " but deploy.expectedChainId=" + expectCid);
		}
		System.out.println("RPC ok: " + client + " (chainId=" + chainId + ")");

		final Credentials owner = Credentials.create(ownerPk);
		final String ownerAdr = owner.getAddress();
		System.out.println("Owner (sender): " + ownerAdr);
		System.out.println("Contract      : " + contract);

		// Current fees (pre-state)
		final BigInteger curDec = callViewUint(web3, contract, "feeDecrypt");
		final BigInteger curVer = callViewUint(web3, contract, "feeVerify");
		final BigInteger curGen = callViewUint(web3, contract, "feeGenerate");
		System.out.println("\nCurrent fees (wei):   decrypt=" + curDec + "  verify=" + curVer + "  generate=" + curGen);
		System.out.println("Target  fees (wei):   decrypt=" + feeDec + "  verify=" + feeVer + "  generate=" + feeGen);

		// The current and target fees are already printed, so a dry run still shows the intended
		// change.
		if (dryRun) {
			System.out.println("\nDRY-RUN: no transaction sent.");
			System.out.println("To execute, re-run with --no-dry-run or add: --set fees.dryRun=false");
			return;
		}

		// Send tx: setFees(feeDec, feeVer, feeGen)
		final PollingTransactionReceiptProcessor receipts = new PollingTransactionReceiptProcessor(web3, 2_000, 180);
		// The manager signs locally with the owner key and chain id, and the receipt processor
		// polls every 2000 ms for up to 180 attempts.
		final TransactionManager txMgr = new RawTransactionManager(web3, owner, chainId, receipts);
		final Function fn = new Function("setFees",
				List.of(new Uint256(feeDec), new Uint256(feeVer), new Uint256(feeGen)),
				List.of());
		final String data = FunctionEncoder.encode(fn);
		// A zero value means the call carries only calldata and transfers no native currency.
		final EthSendTransaction sent = sendAny(web3, txMgr, chainId, gasLimitCall, contract, data, BigInteger.ZERO);
		// An RPC-level rejection is raised here, before receipt polling starts.
		ensureOk(sent);
		final TransactionReceipt rcpt = receipts.waitForTransactionReceipt(sent.getTransactionHash());
		// The receipt status is printed as the node returned it.
		System.out.println("\nsetFees tx: " + rcpt.getTransactionHash() + "  status=" + rcpt.getStatus());

		// These reads happen after the receipt arrives, so they reflect the state once the
		// transaction is mined.
		final BigInteger newDec = callViewUint(web3, contract, "feeDecrypt");
		final BigInteger newVer = callViewUint(web3, contract, "feeVerify");
		final BigInteger newGen = callViewUint(web3, contract, "feeGenerate");
		System.out.println("New fees (wei):       decrypt=" + newDec + "  verify=" + newVer + "  generate=" + newGen);
		System.out.println("\nDone.");
	}

	// ===== Helpers =====

	/** Calls a parameterless view function returning a uint256. */
	private static BigInteger callViewUint(Web3j web3, String to, String fnName) throws IOException {
		final Function f = new Function(fnName, List.of(), List.of(new TypeReference<Uint256>() {}));
		final String data = FunctionEncoder.encode(f);
		// A null sender makes this a plain read at the latest block, with no signature and no gas
		// payment.
		final EthCall res = web3.ethCall(Transaction.createEthCallTransaction(null, to, data), DefaultBlockParameterName.LATEST).send();
		final List<Type> out = FunctionReturnDecoder.decode(res.getValue(), f.getOutputParameters());
		// An empty decode, such as from a bare "0x" return, yields zero instead of an exception.
		return out.isEmpty() ? BigInteger.ZERO : (BigInteger) out.get(0).getValue();
	}

	/** EIP-1559 first (if available), fallback Legacy. */
	private static EthSendTransaction sendAny(Web3j web3, TransactionManager txMgr, long chainId,
											  BigInteger gasLimit, String to, String data, BigInteger value) throws IOException {
		try {
			// The EIP-1559 path is used only when the latest block carries a base fee.
			final EthBlock.Block latest = web3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().getBlock();
			final BigInteger base = latest.getBaseFeePerGas();
			// This runtime exception lands in the Throwable branch below, so a node without a base
			// fee gets a legacy transaction.
			if (base == null) throw new RuntimeException("no baseFee");
			// Falls back to a fixed tip of 1,500,000,000 wei when the node reports none.
			final BigInteger tip = Optional.ofNullable(web3.ethMaxPriorityFeePerGas().send().getMaxPriorityFeePerGas())
					.orElse(BigInteger.valueOf(1_500_000_000L));
			// The max fee is twice the base fee plus the tip. With a base of 10 gwei and a tip of
			// 2 gwei, the cap is 22 gwei, which leaves room for the base fee to rise.
			final BigInteger max = base.multiply(BigInteger.TWO).add(tip);
			return txMgr.sendEIP1559Transaction(chainId, tip, max, gasLimit, to, data, value);
		} catch (IOException e) {
			// The node may already have the transaction, so a legacy resend could send it twice.
			throw e;
		} catch (Throwable ignore) {
			// The legacy path uses the node's current gas price with the same gas limit, target,
			// data and value.
			final BigInteger gasPrice = web3.ethGasPrice().send().getGasPrice();
			return txMgr.sendTransaction(gasPrice, gasLimit, to, data, value);
		}
	}

	/**
	 * Turns a missing response or a JSON-RPC error into an exception carrying the node's message.
	 */
	private static void ensureOk(EthSendTransaction sent) {
		if (sent == null) throw new IllegalStateException("No tx result");
		if (sent.hasError()) throw new IllegalStateException("RPC error: " + sent.getError().getMessage());
	}

	// ===== Argument & property helpers =====

	private static String arg(String[] args, String... keys) {
		// Arguments are scanned in order, and every alias is checked per argument, so the earliest
		// matching argument wins. A bare key at the end with no following value is ignored.
		for (int i=0;i<args.length;i++) for (String k: keys) {
			if (args[i].startsWith(k + "=")) return args[i].substring((k + "=").length());
			if (args[i].equals(k) && i+1 < args.length) return args[i+1];
		}
		return null;
	}

	private static boolean hasFlag(String[] args, String... flags) {
		// Matching is exact but case-insensitive, so "--DRY-RUN" counts while "--dry-run=true"
		// does not.
		for (String a: args) for (String f: flags) if (a.equalsIgnoreCase(f)) return true;
		return false;
	}

	private static String req(Properties p, String k) {
		final String v = p.getProperty(k);
		// Blank values count as missing, and returned values are trimmed.
		if (v == null || v.isBlank()) throw new IllegalArgumentException("Missing property: " + k);
		return v.trim();
	}
	private static boolean bool(Properties p, String k, boolean dflt) {
		final String v = p.getProperty(k);
		if (v == null) return dflt;
		// Only true, 1 or yes in any case mean true. Any other present value, including an empty
		// one, gives false, so the default applies only when the key is absent.
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("1") || v.equalsIgnoreCase("yes");
	}
	private static Long optLong(Properties p, String k, Long dflt) {
		final String v = p.getProperty(k);
		// A non-numeric value throws NumberFormatException instead of falling back to the default.
		return (v==null||v.isBlank()) ? dflt : Long.valueOf(v.trim());
	}
	private static BigInteger big(Properties p, String k, BigInteger dflt) {
		final String v = p.getProperty(k);
		// Follows the same rule as optLong: a blank value means the default, and invalid digits
		// throw.
		return (v==null||v.isBlank()) ? dflt : new BigInteger(v.trim());
	}

	private static Map<String,String> parseSets(String[] args) {
		final Map<String,String> m = new LinkedHashMap<>();
		for (int i=0;i<args.length;i++) {
			String a = args[i];
			// Both "--set=k=v" and "--set k=v" are accepted, and 6 is the length of the "--set="
			// prefix.
			if (a.startsWith("--set=")) {
				a = a.substring(6);
			} else if (a.equals("--set") && i+1 < args.length) {
				a = args[++i];
			} else continue;
			final int eq = a.indexOf('=');
			// Splits at the first '=', so "a=b=c" gives key a and value "b=c". Entries with no '='
			// or an empty key are dropped, and a repeated key keeps its last value.
			if (eq>0) m.put(a.substring(0,eq).trim(), a.substring(eq+1).trim());
		}
		return m;
	}

	private static <T> T firstNonNull(T a, T b, T c, T dflt) {
		// Returns the first non-null candidate in argument order, or dflt when all three are null.
		return a!=null ? a : (b!=null ? b : (c!=null ? c : dflt));
	}

	// Pretty printing
	private static String nativeSymbol(long chainId) {
		return chainId == 137L ? "POL" : "ETH";
	}
	private static BigDecimal toNative(BigInteger wei) {
		return new BigDecimal(wei).divide(new BigDecimal("1000000000000000000"));
	}
	private static String fmtWei(BigInteger wei, long chainId) {
		return wei + " wei  (~" + toNative(wei).toPlainString() + " " + nativeSymbol(chainId) + ")";
	}
}
