/*
 * Supplies the primary EIP-1559 gas provider, which raises the node's suggested priority fee to a
 * configured floor and bounds the total fee by a configured cap. The constructor queries the chain
 * ID and checks whether the latest block carries a base fee. A failed chain ID query leaves 0, and
 * getChainId retries it later. Each fee call makes fresh RPC requests, gas price calls reuse
 * getMaxFeePerGas, and gas limits come from GasFeeProperties.
 */
package net.mellelor.decryptionoracle.config;

import java.io.IOException;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.tx.gas.ContractEIP1559GasProvider;

@Configuration
@EnableConfigurationProperties(GasFeeProperties.class)
public class GasFeeConfig {

	private static final Logger logger = LoggerFactory.getLogger(GasFeeConfig.class);

	/**
	 * Marked primary so that injection by type picks this provider when other gas provider beans
	 * also match.
	 */
	@Bean
	@Primary
	public ContractEIP1559GasProvider contractGasProvider(Web3j web3j, GasFeeProperties props) {
		return new FloorEip1559GasProvider(web3j, props);
	}

	static final class FloorEip1559GasProvider implements ContractEIP1559GasProvider {

		private static final Logger logger = LoggerFactory.getLogger(FloorEip1559GasProvider.class);

		private final Web3j web3j;
		private final GasFeeProperties props;
		/**
		 * Volatile because getChainId may fill it after construction on another thread; 0 means
		 * not yet known.
		 */
		private volatile long chainId;
		private final boolean eip1559;

		FloorEip1559GasProvider(Web3j web3j, GasFeeProperties props) {
			this.web3j = web3j;
			this.props = props;

			// Cache chain ID once at startup
			// If the RPC fails, the ID stays 0 (unknown) and is queried again when it is asked for.
			try {
				this.chainId = web3j.ethChainId().send().getChainId().longValue();
			} catch (Exception e) {
				logger.warn("Chain ID query failed ({}); it is queried again before signing", e.toString());
			}

			// Detect EIP-1559 by baseFeePerGas presence
			boolean eip;
			try {
				EthBlock blk = web3j.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send();
				// A missing block, or a block without baseFeePerGas, is treated as a legacy,
				// non-EIP-1559 chain.
				eip = (blk.getBlock() != null && blk.getBlock().getBaseFeePerGas() != null);
			} catch (Exception e) {
				eip = true; // assume EIP-1559 if the query fails
			}
			this.eip1559 = eip;

			logger.info("Configured gas fee provider: chainId={}, properties={}", chainId, props);
		}

		@Override public boolean isEIP1559Enabled() { return eip1559; }
		/**
		 * Retries the RPC while the cached ID is 0 and throws if it still fails, so a failed
		 * lookup surfaces as an exception rather than as ID 0.
		 */
		@Override public long getChainId() {
			if (chainId == 0L) {
				try {
					chainId = web3j.ethChainId().send().getChainId().longValue();
				} catch (Exception e) {
					throw new IllegalStateException("Chain ID query failed", e);
				}
			}
			return chainId;
		}

		@Override
		public BigInteger getMaxPriorityFeePerGas(String functionName) {
			// With the default floor of 60 gwei, a suggested tip of 2 gwei becomes 60 gwei and 75
			// gwei stays 75.
			BigInteger floor = gwei(props.getMinPriorityFeeGwei());
			try {
				BigInteger suggested = web3j.ethMaxPriorityFeePerGas().send().getMaxPriorityFeePerGas();
				if (suggested == null) return floor;
				// Enforce floor: use the greater of suggested and floor
				return suggested.max(floor);
			} catch (IOException e) {
				// RPC failure: use the floor
				return floor;
			}
		}

		@Override
		public BigInteger getMaxFeePerGas(String functionName) {
			// Compute tip with floor
			BigInteger tip = getMaxPriorityFeePerGas(functionName);
			try {
				EthBlock blk = web3j.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send();
				BigInteger base = (blk.getBlock() != null && blk.getBlock().getBaseFeePerGas() != null)
						? blk.getBlock().getBaseFeePerGas()
						: web3j.ethGasPrice().send().getGasPrice(); // legacy fallback
				// 2x base + tip (+ optional hard cap)
				BigInteger cap = base.multiply(BigInteger.TWO).add(tip);
				// Example: base 30 gwei and tip 60 gwei give 120 gwei, under the default 1200 cap;
				// base 700 gwei gives 1460, cut to 1200. A cap of 0 or less disables the limit.
				long capGwei = props.getMaxFeeGwei();
				if (capGwei > 0) {
					BigInteger hard = gwei(capGwei);
					if (cap.compareTo(hard) > 0) cap = hard;
				}
				return cap;
			} catch (IOException e) {
				// RPC failure: use configured cap or a default
				long capGwei = props.getMaxFeeGwei() > 0 ? props.getMaxFeeGwei() : Math.max(props.getMinPriorityFeeGwei() * 2, 60L);
				// With no cap set and a 60 gwei floor, this falls back to max(120, 60) = 120 gwei.
				return gwei(capGwei);
			}
		}

		@Override public BigInteger getGasLimit(String functionName) {
			return BigInteger.valueOf(props.limitFor(functionName));
		}

		@Override public BigInteger getGasLimit() {
			return BigInteger.valueOf(props.getLimitDefault());
		}

		/**
		 * Legacy gas price reuses the EIP-1559 max fee, so it carries the same floor and cap.
		 */
		@Override public BigInteger getGasPrice(String functionName) { return getMaxFeePerGas(functionName); }
		@Override public BigInteger getGasPrice() { return getMaxFeePerGas(null); }

		/**
		 * Converts gwei to wei, e.g. 60 gwei is 60,000,000,000 wei; BigInteger keeps the product
		 * from overflowing.
		 */
		private static BigInteger gwei(long g) { return BigInteger.valueOf(g).multiply(BigInteger.valueOf(1_000_000_000L)); }
	}
}
