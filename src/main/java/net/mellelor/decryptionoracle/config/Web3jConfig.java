package net.mellelor.decryptionoracle.config;

import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.protocol.websocket.WebSocketService;

/**
 * Spring configuration for the Web3j bean.
 *
 * <p>This configuration creates a Web3j instance connected to the
 * Ethereum endpoint specified by the property {@code ethereum.rpcUrl}.
 * Supports both WebSocket and HTTP URLs.</p>
 */
@Configuration
public class Web3jConfig {
	private static final Logger logger = LoggerFactory.getLogger(Web3jConfig.class);

	/**
	 * The Ethereum RPC URL. Can be an HTTP or WS endpoint, e.g.
	 * {@code https://...}, {@code http://localhost:8545}, {@code wss://...}.
	 */
	@Value("${ethereum.rpcUrl}")
	private String rpcUrl;

	/**
	 * Creates a Web3j instance using the configured RPC URL.
	 * If the RPC URL is WebSocket-based, it uses {@link WebSocketService};
	 * otherwise it uses {@link HttpService}.
	 *
	 * @return a configured {@link Web3j} instance.
	 * @throws Exception if the connection setup fails (e.g. invalid URL or connectivity issues).
	 */
	@Bean(destroyMethod = "shutdown")
	public Web3j web3j() throws Exception {
		if (rpcUrl != null && !rpcUrl.isEmpty()) {
			if (rpcUrl.startsWith("ws")) {
				logger.info("Initializing Web3j with WebSocketService at {}", rpcUrl);
				var webSocketService = new WebSocketService(rpcUrl, true);
				try {
					// Connects eagerly, so an unreachable WebSocket endpoint fails bean creation
					// at startup.
					webSocketService.connect(
							msg -> {},
							error -> {
								logger.error("WebSocket error on {}: {}", rpcUrl, error.getMessage(), error);
							}, () -> {
								// No reconnect is attempted. A closed socket ends the process so
								// that an outside supervisor restarts it.
								logger.error("WebSocket closed for {}. Exiting JVM so container can restart.", rpcUrl);

								// Start watchdog: if JVM still alive after 10s, force halt
								new Thread(() -> {
									try { Thread.sleep(10000); } catch (InterruptedException ignored) {}
									logger.error("Calling runtime halt.");
									Runtime.getRuntime().halt(2);
								}, "halt-thread").start();

								// Try to shut down cleanly in 1s
								new Thread(() -> {
									// Exit runs shutdown hooks, including this bean's shutdown
									// destroy method, and ends with code 1.
									try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
									logger.error("Calling runtime exit.");
									Runtime.getRuntime().exit(1);
								}, "exit-thread").start();
							});
				} catch (ConnectException e) {
					throw new IllegalStateException("Failed to connect to Ethereum WebSocket at " + rpcUrl, e);
				}

				return Web3j.build(webSocketService);
			} else {
				logger.info("Initializing Web3j with HttpService at {}", rpcUrl);
				// No connection is made here, so a bad HTTP endpoint shows up only on the first
				// RPC call.
				HttpService httpService = new HttpService(rpcUrl);
				return Web3j.build(httpService);
			}
		} else {
			throw new IllegalStateException("ethereum.rpcUrl must be set");
		}
	}
}
