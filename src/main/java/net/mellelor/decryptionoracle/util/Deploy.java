/*
 * Command-line tool that deploys a contract to an EVM chain over JSON-RPC using web3j. main loads
 * a properties file plus --set overrides, optionally runs solc, reads the .bin artifacts and
 * appends ABI-encoded constructor arguments. It then checks the chain id, predicts the CREATE
 * address, estimates gas and cost, and prints a plan. In dry-run mode it writes a plan JSON and
 * stops; otherwise it sends the create transaction, an optional callback contract and a setFees
 * call, waiting for each receipt before the next step, and finally writes a deployment JSON. Every
 * send goes through sendAny, which prefers an EIP-1559 transaction and falls back to a legacy one.
 */
package net.mellelor.decryptionoracle.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.exceptions.MessageDecodingException;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.admin.Admin;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthMaxPriorityFeePerGas;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;
import org.web3j.utils.Numeric;

public class Deploy {
    /* ===================== Paths & artifacts ===================== */
    private static final Path SOL_SRC_DIR = Paths.get("src/main/solidity");
    /**
     * Both the solc output and the .bin files read at deploy time live here, so prebuilt artifacts
     * placed here are used when deploy.compile is false.
     */
    private static final Path SOL_OUT_DIR = Paths.get("target/solc");

    private static final String ORACLE_SOL = "CallDecryptionOracle.sol";
    private static final String ORACLE_SOL2 = "DecryptionOracle.sol";

    private static final String ORACLE_BIN = "CallDecryptionOracle.bin";
    private static final String ORACLE_BIN2 = "DecryptionOracle.bin";

    private static final String CALLBACK_SOL = "DummyDecryptionOracleCallback.sol";
    private static final String CALLBACK_BIN = "DummyDecryptionOracleCallback.bin";

    /* ===================== Entry ===================== */
    public static void main(final String[] args) throws Exception {

        // Both "--config=path" and "--config path" are accepted; a trailing "--config" with no
        // value yields null and so the usage exit.
        final String cfgPath = arg(args, "--config", "-c");
        // Flags match case-insensitively, and only as whole arguments; the result is ORed with
        // deploy.dryRun below.
        final boolean cliDry = hasFlag(args, "--dry-run", "--dryrun", "-n");
        if (cfgPath == null) {
            System.err.println("Usage:\n" +
                    "  mvn -q exec:java -Dexec.mainClass=net.mellelor.decryptionoracle.util.Deploy " +
                    "-Dexec.args=\"--config=/path/to/application.properties [--dry-run] [--set key=value]\"");
            System.exit(2);
        }

        // --- load config ---
        final Properties p = new Properties();
        // The file is loaded first, so the --set overrides applied next replace any value for the
        // same key.
        try (InputStream in = Files.newInputStream(Path.of(cfgPath))) { p.load(in); }
        // optional overrides via --set key=value
        parseSets(args).forEach(p::setProperty);

        // --- read settings (with sensible defaults) ---
        final String rpcUrl        = req(p, "ethereum.rpcUrl");
        final String ownerPk       = req(p, "deploy.owner.privateKey");
        String       oracleAdr     = opt(p, "deploy.oracle.address", null);   // defaults to owner if null
        String       treasury      = opt(p, "deploy.treasury.address", null); // defaults to owner if null
        // bool() counts only true, 1 or yes (any case) as true, so a present but blank or
        // misspelled value switches the option off instead of using the default.
        final boolean compile      = bool(p, "deploy.compile", false);
        final String solcPath      = opt(p, "deploy.solc.path", "solc");
        // Defaults to true: the callback contract is neither compiled, read nor deployed unless
        // this is set to false.
        final boolean skipCb       = bool(p, "deploy.skipCallback", true);
        final boolean dryRun       = cliDry || bool(p, "deploy.dryRun", false);
        // Null turns off the chain id check below.
        final Long    expectedCid  = optLong(p, "deploy.expectedChainId", null);

        // fees (wei), default 0
        final BigInteger feeDec    = big(p, "deploy.fee.decryptWei", BigInteger.ZERO);
        final BigInteger feeVer    = big(p, "deploy.fee.verifyWei", BigInteger.ZERO);
        final BigInteger feeGen    = big(p, "deploy.fee.generateWei", BigInteger.ZERO);

        // gas limits
        final BigInteger gasLimitDeploy = big(p, "deploy.gasLimitDeploy", BigInteger.valueOf(6_000_000));
        final BigInteger gasLimitCall   = big(p, "deploy.gasLimitCall", BigInteger.valueOf(2_000_000));

        // --- chain & accounts ---
        final Web3j web3 = Web3j.build(new HttpService(rpcUrl));
        // A second client on the same URL, used here only for eth_chainId.
        final Admin admin = Admin.build(new HttpService(rpcUrl));

        final String client = web3.web3ClientVersion().send().getWeb3ClientVersion();
        // This id is the one given to the transaction manager and to the EIP-1559 sends, so a
        // mismatch with deploy.expectedChainId aborts before anything is signed.
        final long   chainId = admin.ethChainId().send().getChainId().longValue();
        if (expectedCid != null && expectedCid != chainId) {
            throw new IllegalStateException("Connected to chainId=" + chainId + " but deploy.expectedChainId=" + expectedCid);
        }
        System.out.println("RPC ok: " + client + " (chainId=" + chainId + ")");

        final Credentials owner = Credentials.create(ownerPk);
        final String ownerAdr = owner.getAddress();
        // A missing or blank treasury or operator address falls back to the address derived from
        // the owner key.
        if (treasury == null || treasury.isBlank()) treasury = ownerAdr;
        if (oracleAdr == null || oracleAdr.isBlank()) oracleAdr = ownerAdr;

        // --- compile if requested ---
        if (compile) {
            Files.createDirectories(SOL_OUT_DIR);
            // Only the main source is compiled, plus the callback source when the callback will be
            // deployed.
            compileSol(solcPath, ORACLE_SOL);
            if (!skipCb) compileSol(solcPath, CALLBACK_SOL);
        }

        // --- read artifacts (deployment payloads) ---
        final String oracleBin = readBin(ORACLE_BIN);
        final String cbBin = skipCb ? null : readBin(CALLBACK_BIN);

        // --- constructor calldata ---
        final String ctor = FunctionEncoder.encodeConstructor(List.of(new Address(oracleAdr), new Address(treasury)));
        // Creation data is the bytecode followed by the encoded constructor words under a single
        // 0x prefix, e.g. bin "0xaa" and ctor "bb" give "0xaabb".
        final String createData = hexConcat(oracleBin, ctor);

        // --- predict CREATE address (nonce = pending txcount now) ---
        final BigInteger nonce = web3.ethGetTransactionCount(ownerAdr, DefaultBlockParameterName.PENDING).send().getTransactionCount();
        final String predictedContract = predictCreateAddress(ownerAdr, nonce);

        // --- fee suggestion & balance & gas estimate ---
        final FeeSuggestion fees = suggestFees(web3);
        final BigInteger estGasCreate = estimateCreateGas(web3, ownerAdr, createData);
        // Worst-case cost, e.g. 1,500,000 gas at a maxFee of 41.5 gwei is 62,250,000,000,000,000
        // wei, about 0.06225 ETH.
        final BigInteger upperCostWei = estGasCreate.multiply(fees.maxFeePerGas);
        final BigInteger balanceWei   = web3.ethGetBalance(ownerAdr, DefaultBlockParameterName.LATEST).send().getBalance();

        System.out.println("\n=== Deployment Plan ===");
        System.out.println("From (owner)     : " + ownerAdr);
        System.out.println("Oracle operator  : " + oracleAdr);
        System.out.println("Treasury         : " + treasury);
        System.out.println("Predicted address: " + predictedContract + "  (CREATE @ nonce " + nonce + ")");
        System.out.println("Fees (EIP-1559)  : base=" + fees.baseFeePerGas + "  tip=" + fees.priorityFeePerGas + "  maxFee=" + fees.maxFeePerGas + " wei");
        System.out.println("Estimate (create): gas=" + estGasCreate + "  costUpperBound=" + fmtWei(upperCostWei, chainId));
        System.out.println("Owner balance    : " + fmtWei(balanceWei, chainId));
        System.out.println("Will set fees    : decrypt=" + feeDec + "  verify=" + feeVer + "  generate=" + feeGen + " (wei)");
        System.out.println("Will deploy CB?  : " + (!skipCb));

        // Dry-run returns before the balance check, so a plan is written even when the owner
        // cannot pay for the deployment.
        if (dryRun) {
            System.out.println("\nDRY-RUN: no transactions sent.");
            printListenerSnippet(rpcUrl, chainId, "<DEPLOYED_CONTRACT>", "<ORACLE_PRIVATE_KEY>");
            writePlanJson(chainId, rpcUrl, ownerAdr, oracleAdr, treasury, predictedContract, feeDec, feeVer, feeGen, estGasCreate, fees);
            return;
        }

        if (balanceWei.compareTo(upperCostWei) < 0) {
            throw new IllegalStateException("Insufficient owner balance for the upper bound of deploy cost.");
        }

        // --- set up TX manager (wait for receipts automatically) ---
        final PollingTransactionReceiptProcessor receipts =
                new PollingTransactionReceiptProcessor(web3, 2000, 180);
        // Receipts are polled every 2000 ms for up to 180 attempts, about six minutes, before
        // waitForTransactionReceipt throws.
        final TransactionManager txMgr = new RawTransactionManager(web3, owner, chainId, receipts);

        // --- deploy Oracle (use 1559; fallback legacy if absent) ---
        final EthSendTransaction sentCreate = sendAny(web3, txMgr, chainId, gasLimitDeploy, null, createData, BigInteger.ZERO);
        // A null recipient makes this a contract creation; ensureOk rejects an RPC error before
        // the hash is polled.
        ensureOk(sentCreate);
        final TransactionReceipt rcptCreate = receipts.waitForTransactionReceipt(sentCreate.getTransactionHash());
        // The receipt's address is checked for code next, since a failed creation leaves the
        // account empty and eth_getCode then returns "0x".
        final String oracleAddress = rcptCreate.getContractAddress();
        System.out.println("DecryptionOracle deployed @ " + oracleAddress);
        if ("0x".equalsIgnoreCase(web3.ethGetCode(oracleAddress, DefaultBlockParameterName.LATEST).send().getCode())) {
            throw new IllegalStateException("No code at " + oracleAddress);
        }

        // --- optional: deploy DummyDecryptionOracleCallback ---
        String cbAddress = null;
        // cbBin is non-null exactly when skipCb is false, so the two tests agree.
        if (!skipCb && cbBin != null) {
            // deployed without constructor arguments
            final EthSendTransaction sentCb = sendAny(web3, txMgr, chainId, gasLimitDeploy, null, ensure0x(cbBin), BigInteger.ZERO);
            ensureOk(sentCb);
            final TransactionReceipt rcptCb = receipts.waitForTransactionReceipt(sentCb.getTransactionHash());
            cbAddress = rcptCb.getContractAddress();
            System.out.println("DummyDecryptionOracleCallback @ " + cbAddress);
        }

        // --- set fees via setFees(uint256,uint256,uint256) ---
        final TransactionReceipt rcptFees = callFn(web3, txMgr, chainId, receipts, oracleAddress,
                "setFees",
                List.of(new Uint256(feeDec), new Uint256(feeVer), new Uint256(feeGen)),
                gasLimitCall);
        // A mined but reverted setFees leaves the contract deployed; the run stops here without
        // writing the deployment JSON.
        if (!rcptFees.isStatusOK()) throw new IllegalStateException("setFees reverted in tx " + rcptFees.getTransactionHash());
        System.out.println("Fees set.");

        // --- save deployment JSON ---
        final Path out = writeDeployJson(chainId, rpcUrl, ownerAdr, oracleAdr, treasury, oracleAddress, cbAddress, feeDec, feeVer, feeGen);
        System.out.println("Saved: " + out.toAbsolutePath());

        // --- print listener snippet (use oracle PK!) ---
        printListenerSnippet(rpcUrl, chainId, oracleAddress, "<ORACLE_PRIVATE_KEY>");
    }

    /* ===================== Config helpers ===================== */
    private static String arg(String[] a, String... names) {
        // Scans arguments in order and returns the first match for any of the names, taking the
        // value after '=' or from the next argument; unlike hasFlag, the match is case-sensitive.
        for (int i = 0; i < a.length; i++) for (String n : names) {
            if (a[i].startsWith(n + "=")) return a[i].substring((n + "=").length());
            if (a[i].equals(n) && i + 1 < a.length) return a[i + 1];
        }
        return null;
    }
    private static boolean hasFlag(String[] a, String... names) {
        for (String s : a) for (String n : names) if (s.equalsIgnoreCase(n)) return true;
        return false;
    }
    /**
     * A missing or blank required property throws; otherwise the value is trimmed.
     */
    private static String req(Properties p, String k) {
        final String v = p.getProperty(k);
        if (v == null || v.isBlank()) throw new IllegalArgumentException("Missing property: " + k);
        return v.trim();
    }
    private static String opt(Properties p, String k, String dflt) {
        final String v = p.getProperty(k); return v == null || v.isBlank() ? dflt : v.trim();
    }
    private static boolean bool(Properties p, String k, boolean dflt) {
        // Unlike the other readers, a blank value is not treated as missing: it reaches the
        // comparison and gives false.
        final String v = p.getProperty(k); if (v == null) return dflt;
        return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("1") || v.equalsIgnoreCase("yes");
    }
    private static Long optLong(Properties p, String k, Long dflt) {
        // A non-numeric value throws NumberFormatException from Long.valueOf and ends the run.
        final String v = p.getProperty(k); return (v == null || v.isBlank()) ? dflt : Long.valueOf(v.trim());
    }
    private static BigInteger big(Properties p, String k, BigInteger dflt) {
        // Values are decimal integers of any size, e.g. "1000000000000000" wei; hex or a decimal
        // point throws NumberFormatException.
        final String v = p.getProperty(k); return (v == null || v.isBlank()) ? dflt : new BigInteger(v.trim());
    }

    /* ===================== Solc & artifacts ===================== */
    private static void compileSol(String solcPath, String file) throws Exception {
        Files.createDirectories(SOL_OUT_DIR);
        // Runs solc with optimisation for the paris EVM target, writing ABI and binary files into
        // SOL_OUT_DIR and overwriting earlier ones.
        ProcessBuilder pb = new ProcessBuilder(
                solcPath, "--optimize", "--evm-version", "paris",
                "--abi", "--bin", "-o", SOL_OUT_DIR.toString(), "--overwrite",
                SOL_SRC_DIR.resolve(file).toString()
        );
        // stderr is merged into stdout; the output is never read, and only the exit code decides
        // success.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Waits up to 180 seconds, then kills the process and fails; a non-zero exit fails with
        // the file name.
        if (!p.waitFor(180, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new RuntimeException("solc timed out"); }
        if (p.exitValue() != 0) throw new RuntimeException("solc failed for " + file);
    }
    private static String readBin(String name) throws IOException {
        Path bin = SOL_OUT_DIR.resolve(name);
        if (!Files.exists(bin)) throw new IllegalStateException("Missing " + bin + " (compile first or provide artifacts)");
        // Trimmed so that a trailing newline in the file does not end up inside the hex creation
        // data.
        return Files.readString(bin).trim();
    }

    /* ===================== Fees / estimates / sends ===================== */
    private record FeeSuggestion(BigInteger baseFeePerGas, BigInteger priorityFeePerGas, BigInteger maxFeePerGas) {}
    private static FeeSuggestion suggestFees(Web3j web3) throws IOException {
        var latest = web3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().getBlock();
        BigInteger base = latest.getBaseFeePerGas();
        // When the block has no base fee, 1 gwei is assumed for planning.
        if (base == null) base = BigInteger.valueOf(1_000_000_000L);
        final BigInteger defaultTip = BigInteger.valueOf(1_500_000_000L);
        BigInteger tip = defaultTip;
        // An RPC error, an undecodable result or an IO error is reported on stderr and the 1.5
        // gwei default is kept, so these failures do not abort planning.
        try {
            EthMaxPriorityFeePerGas response = web3.ethMaxPriorityFeePerGas().send();
            if (response.hasError()) {
                System.err.println("eth_maxPriorityFeePerGas error: " + response.getError().getMessage()
                        + " \u2013 using default priority fee " + defaultTip);
            } else {
                try {
                    BigInteger rpcTip = response.getMaxPriorityFeePerGas();
                    if (rpcTip != null) tip = rpcTip;
                } catch (MessageDecodingException e) {
                    System.err.println("eth_maxPriorityFeePerGas result not decodable (" + response.getResult()
                            + ") \u2013 using default priority fee " + defaultTip);
                }
            }
        } catch (IOException e) {
            System.err.println("IO error calling eth_maxPriorityFeePerGas \u2013 using default priority fee "
                    + defaultTip + " : " + e.getMessage());
        }
        // Max fee is twice the base fee plus the tip, e.g. a base of 20 gwei and a tip of 1.5 gwei
        // give 41.5 gwei.
        BigInteger max = base.multiply(BigInteger.TWO).add(tip);
        return new FeeSuggestion(base, tip, max);
    }
    private static BigInteger estimateCreateGas(Web3j web3, String from, String data) throws IOException {
        // No recipient and zero value make the node estimate a contract creation with this data
        // from the owner address.
        Transaction tx = new Transaction(from, null, null, null, null, BigInteger.ZERO, data);
        EthEstimateGas res = web3.ethEstimateGas(tx).send();
        if (res.hasError()) throw new IllegalStateException("estimateGas error: " + res.getError().getMessage());
        return res.getAmountUsed();
    }
    /**
     * Sends one transaction through the manager and returns the raw send result without waiting
     * for a receipt.
     */
    private static EthSendTransaction sendAny(Web3j web3, TransactionManager txMgr, long chainId,
                                              BigInteger gasLimit, String to, String data, BigInteger value) throws IOException {
        // prefer EIP-1559
        try {
            var latest = web3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().getBlock();
            BigInteger base = latest.getBaseFeePerGas();
            // Throwing here sends chains without a base fee into the legacy branch below.
            if (base == null) throw new RuntimeException("no baseFee");
            // A null tip from the node falls back to 1.5 gwei; max uses the same
            // twice-base-plus-tip rule as suggestFees, but from a freshly read block.
            BigInteger tip = Optional.ofNullable(web3.ethMaxPriorityFeePerGas().send().getMaxPriorityFeePerGas())
                    .orElse(BigInteger.valueOf(1_500_000_000L));
            BigInteger max = base.multiply(BigInteger.TWO).add(tip);
            return txMgr.sendEIP1559Transaction(chainId, tip, max, gasLimit, to, data, value);
        } catch (IOException e) {
            // The node may already have the transaction, so a legacy resend could send it twice.
            throw e;
        } catch (Throwable ignore) {
            // Any non-IO failure in the EIP-1559 path, including a missing base fee or an
            // undecodable tip, falls back to a legacy transaction priced at eth_gasPrice.
            BigInteger gp = web3.ethGasPrice().send().getGasPrice();
            return txMgr.sendTransaction(gp, gasLimit, to, data, value);
        }
    }
    private static void ensureOk(EthSendTransaction sent) {
        // Only the send result is checked here; a revert shows up later, in the receipt status.
        if (sent == null) throw new IllegalStateException("No tx result");
        if (sent.hasError()) throw new IllegalStateException("RPC error: " + sent.getError().getMessage());
    }
    private static TransactionReceipt callFn(Web3j web3, TransactionManager txMgr, long chainId,
                                             PollingTransactionReceiptProcessor rp, String to, String fn,
                                             List<Type> args, BigInteger gasLimit) throws Exception {
        // Encodes the function selector and ABI arguments with no declared outputs, since only the
        // receipt is used.
        String data = FunctionEncoder.encode(new Function(fn, args, List.of()));
        EthSendTransaction tx = sendAny(web3, txMgr, chainId, gasLimit, to, data, BigInteger.ZERO);
        ensureOk(tx);
        // Blocks until the transaction is mined or the processor's attempts run out; callers must
        // still check isStatusOK.
        return rp.waitForTransactionReceipt(tx.getTransactionHash());
    }

    /* ===================== Output / pasteable blocks ===================== */
    private static void printListenerSnippet(String rpcUrl, long chainId, String contract, String oraclePkPlaceholder) {
        System.out.println("\n--- Paste into application.properties ---");
        System.out.println("ethereum.rpcUrl=" + rpcUrl);
        System.out.println("ethereum.chainId=" + chainId);
        System.out.println("ethereum.sender.privateKey=" + oraclePkPlaceholder);
        System.out.println("ethereum.contract=" + contract);
        System.out.println("ethereum.tx.enabled=true");
        System.out.println("ethereum.listener.enabled=true");
        System.out.println("ethereum.fromBlock=1"); // if contract is new; set >= deploy block otherwise
    }

    private static Path writeDeployJson(long chainId, String rpcUrl, String ownerAdr, String oracleAdr,
                                        String treasury, String oracleAddress, String cbAddress,
                                        BigInteger feeDec, BigInteger feeVer, BigInteger feeGen) throws IOException {
        final Path outDir = Paths.get("deployments");
        Files.createDirectories(outDir);
        // The timestamp has one-second resolution, so two runs on the same chain within one second
        // write to the same file.
        final String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        final Path out = outDir.resolve("deploy-" + chainId + "-" + ts + ".json");

        ObjectMapper om = new ObjectMapper();
        ObjectNode root = om.createObjectNode();
        root.put("chainId", chainId);
        root.put("rpcUrl", rpcUrl);
        root.put("oracle", oracleAddress);
        root.put("owner", ownerAdr);
        root.put("oracleOperator", oracleAdr);
        root.put("treasury", treasury);
        // Fees are written as decimal strings so that uint256 values beyond the range of a JSON
        // long keep full precision.
        root.put("feeDecryptWei", feeDec.toString());
        root.put("feeVerifyWei", feeVer.toString());
        root.put("feeGenerateWei", feeGen.toString());
        // dummyCallback is left out when no callback was deployed.
        if (cbAddress != null) root.put("dummyCallback", cbAddress);
        om.writerWithDefaultPrettyPrinter().writeValue(out.toFile(), root);
        return out;
    }

    private static void writePlanJson(long chainId, String rpcUrl, String ownerAdr, String oracleAdr,
                                      String treasury, String predicted,
                                      BigInteger feeDec, BigInteger feeVer, BigInteger feeGen,
                                      BigInteger estGasCreate, FeeSuggestion fees) throws IOException {
        final Path outDir = Paths.get("deployments");
        Files.createDirectories(outDir);
        final String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Plan files use a plan- prefix in the same directory, so they never collide with deploy-
        // files.
        final Path out = outDir.resolve("plan-" + chainId + "-" + ts + ".json");

        ObjectMapper om = new ObjectMapper();
        ObjectNode root = om.createObjectNode();
        root.put("chainId", chainId);
        root.put("rpcUrl", rpcUrl);
        root.put("predictedContract", predicted);
        root.put("owner", ownerAdr);
        root.put("oracleOperator", oracleAdr);
        root.put("treasury", treasury);
        root.put("feeDecryptWei", feeDec.toString());
        root.put("feeVerifyWei", feeVer.toString());
        root.put("feeGenerateWei", feeGen.toString());
        root.put("estGasCreate", estGasCreate.toString());
        root.put("baseFeePerGas", fees.baseFeePerGas.toString());
        root.put("priorityFeePerGas", fees.priorityFeePerGas.toString());
        root.put("maxFeePerGas", fees.maxFeePerGas.toString());
        om.writerWithDefaultPrettyPrinter().writeValue(out.toFile(), root);
        System.out.println("Saved dry-run plan: " + out.toAbsolutePath());
    }

    /* ===================== Hex/fees/pretty ===================== */
    private static String ensure0x(String hex) { return hex.startsWith("0x") ? hex : "0x" + hex; }
    private static String strip0x(String hex) { return hex.startsWith("0x") ? hex.substring(2) : hex; }
    private static String hexConcat(String bin, String encodedConstructor) {
        // The result has exactly one 0x prefix whatever the inputs carry, e.g. "0xaa" and "0xbb"
        // give "0xaabb"; a null constructor adds nothing.
        return "0x" + strip0x(bin) + (encodedConstructor == null ? "" : strip0x(encodedConstructor));
    }
    /**
     * Chain id 137 is labelled POL and every other chain ETH; the label only affects printed
     * amounts.
     */
    private static String nativeSymbol(long chainId) { return chainId == 137L ? "POL" : "ETH"; }
    private static BigDecimal toNative(BigInteger wei) {
        // Dividing by 10^18 always terminates in decimal, so no rounding mode is needed:
        // 62250000000000000 wei gives 0.06225.
        return new BigDecimal(wei).divide(new BigDecimal("1000000000000000000"));
    }
    private static String fmtWei(BigInteger wei, long chainId) {
        return wei + " wei  (~" + toNative(wei).toPlainString() + " " + nativeSymbol(chainId) + ")";
    }

    /* ===================== CREATE address prediction ===================== */
    private static String predictCreateAddress(String sender, BigInteger nonce) {
        // The CREATE address is the last 20 bytes of the Keccak-256 hash of the RLP list [sender,
        // nonce], that is bytes 12 to 31 of the 32-byte digest.
        final byte[] from = Numeric.hexStringToByteArray(sender);
        final byte[] rlp = RlpEncoder.encode(new RlpList(RlpString.create(from), RlpString.create(nonce)));
        final byte[] hash = Hash.sha3(rlp);
        byte[] addr = Arrays.copyOfRange(hash, 12, 32);
        return "0x" + Numeric.toHexStringNoPrefix(addr);
    }

    /* ===================== Optional overrides ===================== */
    private static Map<String, String> parseSets(String[] args) {
        // Insertion order is kept, and a key given twice keeps its last value.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // Accepts --set=key=value or --set key=value; the separate form consumes the next
            // argument so it is not scanned again.
            if (a.startsWith("--set=")) a = a.substring(6);
            else if (a.equals("--set") && i + 1 < args.length) a = args[++i];
            else continue;
            int eq = a.indexOf('=');
            // Splits at the first '=', so values may themselves contain '='; an entry with no '='
            // or with an empty key is dropped.
            if (eq > 0) m.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
        }
        return m;
    }
}
