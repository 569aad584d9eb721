// SPDX-License-Identifier: Apache-2.0
pragma solidity ^0.8.20;

import "./CallDecryptionOracle.sol";

/**
 * Sends requests to an oracle contract and keeps the last answer of each kind, for trying the
 * oracle out.
 */
contract DummyDecryptionOracleCallback is IDecryptionOracleCallback {

	uint256 public generationRequestId;
	bytes public encryptedKey;
	bytes public hashedKey;

	uint256 public decryptionRequestId;
	bool public decryptionSuccess;
	bytes public decryptedKey;

	uint256 public verificationRequestId;
	string public verifiedKeyContract;
	bytes public verifiedTransaction;
	bytes public verifiedHashedKey;

	function requestEncryptedHashedKeyGeneration(address oracle, bytes calldata transaction) external payable {
		CallDecryptionOracle(oracle).requestEncryptedHashedKeyGeneration{value: msg.value}(transaction);
	}

	function requestDecryption(address oracle, bytes calldata encryptedKey_, bytes calldata transaction) external payable {
		CallDecryptionOracle(oracle).requestDecryption{value: msg.value}(encryptedKey_, transaction);
	}

	function requestVerification(address oracle, bytes calldata encryptedKey_) external payable {
		CallDecryptionOracle(oracle).requestVerification{value: msg.value}(encryptedKey_);
	}

	function onEncryptedHashedKeyGeneration(uint256 requestId, bytes calldata encryptedKey_, bytes calldata hashedKey_) external {
		generationRequestId = requestId;
		encryptedKey = encryptedKey_;
		hashedKey = hashedKey_;
	}

	function onDecryption(uint256 requestId, bool success, bytes calldata key) external {
		decryptionRequestId = requestId;
		decryptionSuccess = success;
		decryptedKey = key;
	}

	function onVerification(uint256 requestId, string calldata keyContract, bytes calldata transaction, bytes calldata hashedKey_) external {
		verificationRequestId = requestId;
		verifiedKeyContract = keyContract;
		verifiedTransaction = transaction;
		verifiedHashedKey = hashedKey_;
	}
}
