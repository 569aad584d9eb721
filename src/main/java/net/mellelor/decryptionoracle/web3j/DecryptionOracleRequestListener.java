/*
 * Turns the oracle contract's request events into answers. Once the application is ready, it
 * subscribes to the contract's logs and dispatches each log by its first topic to the matching
 * DecryptionOracle operation. It then sends the result back through the fulfil function of
 * CallDecryptionOracle and waits for that transaction's receipt. A failure costs only that one
 * request. The subscription handle is kept so that shutdown can close it.
 */
package net.mellelor.decryptionoracle.web3j;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jakarta.annotation.PreDestroy;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.EventValues;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * Listens to the requests of the oracle contract at {@code ethereum.contract} and answers each with
 * a fulfil transaction. Active only with {@code ethereum.listener.enabled=true}.
 */
@Component
@ConditionalOnProperty(name = "ethereum.listener.enabled", havingValue = "true")
public class DecryptionOracleRequestListener {

	private static final Logger logger = LoggerFactory.getLogger(DecryptionOracleRequestListener.class);

	/**
	 * Topic 0 of a log is the Keccak-256 hash of the event signature, for example
	 * EncryptedHashedKeyGenerationRequested(uint256,address,bytes); onLog compares it with these
	 * precomputed hashes.
	 */
	private static final String GENERATION_TOPIC = EventEncoder.encode(CallDecryptionOracle.ENCRYPTED_HASHED_KEY_GENERATION_REQUESTED);
	private static final String DECRYPTION_TOPIC = EventEncoder.encode(CallDecryptionOracle.DECRYPTION_REQUESTED);
	private static final String VERIFICATION_TOPIC = EventEncoder.encode(CallDecryptionOracle.VERIFICATION_REQUESTED);

	private final DecryptionOracle decryptionOracle;
	private final Web3JListener web3JListener;
	private final Web3JService web3JService;
	private final CallDecryptionOracle oracleContract;
	private final String contractAddress;
	/**
	 * This is null when ethereum.fromBlock is unset, and the start log line reports that case as
	 * earliest.
	 */
	private final BigInteger fromBlock;

	/**
	 * Set by start and read by stop; it stays null if start never ran or failed before
	 * subscribing.
	 */
	private Web3JListener.ListenerHandle handle;

	public DecryptionOracleRequestListener(DecryptionOracle decryptionOracle, Web3JListener web3JListener, Web3JService web3JService,
			Web3j web3j, TransactionManager transactionManager, ContractGasProvider gasProvider,
			@Value("${ethereum.contract}") String contractAddress,
			@Value("${ethereum.fromBlock:#{null}}") BigInteger fromBlock) {
		this.decryptionOracle = decryptionOracle;
		this.web3JListener = web3JListener;
		this.web3JService = web3JService;
		this.oracleContract = new CallDecryptionOracle(contractAddress, web3j, transactionManager, gasProvider);
		this.contractAddress = contractAddress;
		this.fromBlock = fromBlock;
	}

	/**
	 * Runs after the context is fully started, so every injected bean is ready; the client version
	 * query is the first node call.
	 */
	@EventListener(ApplicationReadyEvent.class)
	public void start() throws Exception {
		logger.info("Connected to {}", web3JService.getClientVersion());
		logger.info("Listening to requests of contract {} from block {}", contractAddress, fromBlock == null ? "earliest" : fromBlock);
		handle = web3JListener.listenToLogs(contractAddress, fromBlock, this::onLog,
				error -> logger.error("Listening to contract {} failed", contractAddress, error));
	}

	@PreDestroy
	public void stop() {
		if (handle != null) handle.close();
	}

	/**
	 * Answers one request log. A failure is logged, so that the listener goes on with the next log.
	 */
	void onLog(Log log) {
		try {
			// A log without topics gets an empty topic that matches none of the three hashes. It
			// is skipped without a log line, the same as any unknown topic.
			final String topic = log.getTopics().isEmpty() ? "" : log.getTopics().get(0);
			if (GENERATION_TOPIC.equals(topic)) {
				final List<Type> values = values(CallDecryptionOracle.ENCRYPTED_HASHED_KEY_GENERATION_REQUESTED, log);
				// values() puts the indexed values first: index 0 is the request id and index 1 is
				// the requester address as a hex string. The non-indexed bytes follow from index 2
				// on.
				final BigInteger requestId = (BigInteger) values.get(0).getValue();
				// The requesting address becomes the contract the new key is bound to, together
				// with the transaction bytes.
				final EncryptedHashedKey key = decryptionOracle.generateEncryptedHashedKey((String) values.get(1).getValue(), (byte[]) values.get(2).getValue());
				oracleContract.fulfillEncryptedHashedKeyGeneration(requestId, key.getEncryptedKey(), key.getHashedKey()).send();
				logger.info("Answered key generation request {}", requestId);
			} else if (DECRYPTION_TOPIC.equals(topic)) {
				final List<Type> values = values(CallDecryptionOracle.DECRYPTION_REQUESTED, log);
				final BigInteger requestId = (BigInteger) values.get(0).getValue();
				// The argument order differs from the event: encrypted key (2), requester address
				// (1), transaction (3). An empty Optional means the key does not verify for this
				// requester and transaction.
				final Optional<byte[]> key = decryptionOracle.decryptIfVerified((byte[]) values.get(2).getValue(), (String) values.get(1).getValue(), (byte[]) values.get(3).getValue());
				// A denial is answered too, with success false and an empty key, so the requester
				// still gets a callback.
				oracleContract.fulfillDecryption(requestId, key.isPresent(), key.orElse(new byte[0])).send();
				logger.info("Answered decryption request {} ({})", requestId, key.isPresent() ? "decrypted" : "denied");
			} else if (VERIFICATION_TOPIC.equals(topic)) {
				final List<Type> values = values(CallDecryptionOracle.VERIFICATION_REQUESTED, log);
				final BigInteger requestId = (BigInteger) values.get(0).getValue();
				final KeyVerification verification = decryptionOracle.verify((byte[]) values.get(2).getValue());
				oracleContract.fulfillVerification(requestId, verification.getContract(), verification.getTransaction(), verification.getHashedKey()).send();
				logger.info("Answered verification request {}", requestId);
			}
		} catch (Exception e) {
			// Catching here keeps one bad or failing log from stopping the listener; this code
			// does not retry the request.
			logger.error("Failed to answer log {} of transaction {}", log.getLogIndex(), log.getTransactionHash(), e);
		}
	}

	/**
	 * @return The indexed values of the event followed by its other values.
	 */
	private static List<Type> values(Event event, Log log) {
		// Decodes topics and data against the event definition. For DECRYPTION_REQUESTED the
		// result is [requestId, requester, encryptedKey, transaction].
		final EventValues eventValues = Contract.staticExtractEventParameters(event, log);
		final List<Type> values = new ArrayList<>(eventValues.getIndexedValues());
		values.addAll(eventValues.getNonIndexedValues());
		return values;
	}
}
