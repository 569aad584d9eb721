/*
 * Wraps an already deployed oracle contract for web3j: three event definitions let the listener
 * match and decode request logs, and three methods build the matching fulfil transactions. The
 * event parameter types and the function argument order must match the contract's ABI exactly,
 * since they fix the topic hashes and the call encoding.
 */
package net.mellelor.decryptionoracle.web3j;

import java.math.BigInteger;
import java.util.List;

import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.RemoteFunctionCall;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.Contract;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * The request events and fulfil functions of the oracle contract (src/main/solidity/CallDecryptionOracle.sol).
 * Each fulfil transaction takes its fees and gas limit from the gas provider by function name.
 */
public class CallDecryptionOracle extends Contract {

	/**
	 * The indexed request id and requester address travel in topics 1 and 2, and the payload bytes
	 * sit in the log data. Changing any type here changes topic 0, and the listener then stops
	 * matching these logs.
	 */
	public static final Event ENCRYPTED_HASHED_KEY_GENERATION_REQUESTED = new Event("EncryptedHashedKeyGenerationRequested",
			List.of(new TypeReference<Uint256>(true) {}, new TypeReference<Address>(true) {}, new TypeReference<DynamicBytes>() {}));

	/**
	 * The two data fields are read back in this order: the encrypted key, then the transaction.
	 */
	public static final Event DECRYPTION_REQUESTED = new Event("DecryptionRequested",
			List.of(new TypeReference<Uint256>(true) {}, new TypeReference<Address>(true) {}, new TypeReference<DynamicBytes>() {}, new TypeReference<DynamicBytes>() {}));

	public static final Event VERIFICATION_REQUESTED = new Event("VerificationRequested",
			List.of(new TypeReference<Uint256>(true) {}, new TypeReference<Address>(true) {}, new TypeReference<DynamicBytes>() {}));

	public CallDecryptionOracle(String contractAddress, Web3j web3j, TransactionManager transactionManager, ContractGasProvider gasProvider) {
		// The empty contract binary means this wrapper cannot deploy; it only sends to
		// contractAddress.
		super("", contractAddress, web3j, transactionManager, gasProvider);
	}

	/**
	 * Nothing reaches the node until send() is called on the returned call. The empty output list
	 * fits a transaction that yields only a receipt.
	 */
	public RemoteFunctionCall<TransactionReceipt> fulfillEncryptedHashedKeyGeneration(BigInteger requestId, byte[] encryptedKey, byte[] hashedKey) {
		return executeRemoteCallTransaction(new Function("fulfillEncryptedHashedKeyGeneration",
				List.of(new Uint256(requestId), new DynamicBytes(encryptedKey), new DynamicBytes(hashedKey)), List.of()));
	}

	/**
	 * The listener pairs success false with an empty key.
	 */
	public RemoteFunctionCall<TransactionReceipt> fulfillDecryption(BigInteger requestId, boolean success, byte[] key) {
		return executeRemoteCallTransaction(new Function("fulfillDecryption",
				List.of(new Uint256(requestId), new Bool(success), new DynamicBytes(key)), List.of()));
	}

	public RemoteFunctionCall<TransactionReceipt> fulfillVerification(BigInteger requestId, String keyContract, byte[] transaction, byte[] hashedKey) {
		return executeRemoteCallTransaction(new Function("fulfillVerification",
				List.of(new Uint256(requestId), new Utf8String(keyContract), new DynamicBytes(transaction), new DynamicBytes(hashedKey)), List.of()));
	}
}
