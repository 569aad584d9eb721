// SPDX-License-Identifier: Apache-2.0
pragma solidity ^0.8.20;

/**
 * Called back by the oracle contract when a request of the caller is fulfilled.
 */
interface IDecryptionOracleCallback {
	function onEncryptedHashedKeyGeneration(uint256 requestId, bytes calldata encryptedKey, bytes calldata hashedKey) external;
	function onDecryption(uint256 requestId, bool success, bytes calldata key) external;
	function onVerification(uint256 requestId, string calldata keyContract, bytes calldata transaction, bytes calldata hashedKey) external;
}

/**
 * Takes key-generation, decryption and verification requests against a fee and lets the
 * decryption oracle service answer them. The fee of each request goes to the treasury.
 */
contract CallDecryptionOracle {

	event EncryptedHashedKeyGenerationRequested(uint256 indexed requestId, address indexed requester, bytes transaction);
	event DecryptionRequested(uint256 indexed requestId, address indexed requester, bytes encryptedKey, bytes transaction);
	event VerificationRequested(uint256 indexed requestId, address indexed requester, bytes encryptedKey);

	address private immutable owner;
	address private immutable oracle;
	address payable private immutable treasury;

	uint256 public feeDecrypt;
	uint256 public feeVerify;
	uint256 public feeGenerate;

	uint256 private lastRequestId;
	/** Requester of each open request; zero once the request is closed. */
	mapping(uint256 => address) private requesters;

	constructor(address oracle_, address treasury_) {
		owner = msg.sender;
		oracle = oracle_;
		treasury = payable(treasury_);
	}

	modifier onlyOwner() {
		require(msg.sender == owner, "not owner");
		_;
	}

	modifier onlyOracle() {
		require(msg.sender == oracle, "not oracle");
		_;
	}

	function setFees(uint256 decrypt, uint256 verify, uint256 generate) external onlyOwner {
		feeDecrypt = decrypt;
		feeVerify = verify;
		feeGenerate = generate;
	}

	function requestEncryptedHashedKeyGeneration(bytes calldata transaction) external payable {
		uint256 requestId = open(feeGenerate);
		emit EncryptedHashedKeyGenerationRequested(requestId, msg.sender, transaction);
	}

	function requestDecryption(bytes calldata encryptedKey, bytes calldata transaction) external payable {
		uint256 requestId = open(feeDecrypt);
		emit DecryptionRequested(requestId, msg.sender, encryptedKey, transaction);
	}

	function requestVerification(bytes calldata encryptedKey) external payable {
		uint256 requestId = open(feeVerify);
		emit VerificationRequested(requestId, msg.sender, encryptedKey);
	}

	function fulfillEncryptedHashedKeyGeneration(uint256 requestId, bytes calldata encryptedKey, bytes calldata hashedKey) external onlyOracle {
		address requester = close(requestId);
		if (requester.code.length > 0) {
			IDecryptionOracleCallback(requester).onEncryptedHashedKeyGeneration(requestId, encryptedKey, hashedKey);
		}
	}

	function fulfillDecryption(uint256 requestId, bool success, bytes calldata key) external onlyOracle {
		address requester = close(requestId);
		if (requester.code.length > 0) {
			IDecryptionOracleCallback(requester).onDecryption(requestId, success, key);
		}
	}

	function fulfillVerification(uint256 requestId, string calldata keyContract, bytes calldata transaction, bytes calldata hashedKey) external onlyOracle {
		address requester = close(requestId);
		if (requester.code.length > 0) {
			IDecryptionOracleCallback(requester).onVerification(requestId, keyContract, transaction, hashedKey);
		}
	}

	/** Takes the fee to the treasury and records the caller as requester of a new request id. */
	function open(uint256 fee) private returns (uint256 requestId) {
		require(msg.value >= fee, "fee too low");
		requestId = ++lastRequestId;
		requesters[requestId] = msg.sender;
		if (msg.value > 0) {
			(bool sent, ) = treasury.call{value: msg.value}("");
			require(sent, "treasury transfer failed");
		}
	}

	/** Closes an open request and returns its requester. */
	function close(uint256 requestId) private returns (address requester) {
		requester = requesters[requestId];
		require(requester != address(0), "request not open");
		delete requesters[requestId];
	}
}
