package net.mellelor.decryptionoracle.web3j;

import org.springframework.stereotype.Service;
import org.web3j.protocol.Web3j;

/**
 * <p> Web3j Service Class </p>
 * <p> This is the service class that interacts with a JSON-RPC node using Web3j.</p>
 */

@Service
public class Web3JService {

	private final Web3j web3j;

	public Web3JService(Web3j web3j) {
		this.web3j = web3j;
	}

	/**
	 * Retrieves the client version from the connected Ethereum node.
	 *
	 * @return The client version string (e.g., "Geth/v1.10.0").
	 * @throws Exception if the request to the node fails.
	 */
	public String getClientVersion() throws Exception {
		// Blocks until the node answers; any failure of the request or transport reaches the
		// caller as an exception.
		return web3j.web3ClientVersion().send().getWeb3ClientVersion();
	}

}
