/*
 * Holds the gas settings bound from ethereum.gas.* properties: a priority-fee floor and a
 * total-fee cap in gwei, a default gas limit, and optional per-function limits that fall back to
 * the default when unset.
 */
package net.mellelor.decryptionoracle.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ethereum.gas")
public class GasFeeProperties {
	// floors/caps in gwei
	private long minPriorityFeeGwei = 60;   // tip floor
	/**
	 * A value of 0 or less turns off the hard cap in the gas provider and selects its fallback
	 * formula on RPC failure.
	 */
	private long maxFeeGwei = 1200;       // total fee cap
	private long limitDefault = 1_000_000;

	/**
	 * Boxed so that null marks an override as unset.
	 */
	private Long limitFulfillDecryption;
	private Long limitFulfillVerification;
	private Long limitFulfillEncryptedHashedKeyGeneration;

	public long getMinPriorityFeeGwei() { return minPriorityFeeGwei; }
	public void setMinPriorityFeeGwei(long v) { this.minPriorityFeeGwei = v; }
	public long getMaxFeeGwei() { return maxFeeGwei; }
	public void setMaxFeeGwei(long v) { this.maxFeeGwei = v; }
	public long getLimitDefault() { return limitDefault; }
	public void setLimitDefault(long v) { this.limitDefault = v; }
	public Long getLimitFulfillDecryption() { return limitFulfillDecryption; }
	public void setLimitFulfillDecryption(Long v) { this.limitFulfillDecryption = v; }
	public Long getLimitFulfillVerification() { return limitFulfillVerification; }
	public void setLimitFulfillVerification(Long v) { this.limitFulfillVerification = v; }
	public Long getLimitFulfillEncryptedHashedKeyGeneration() { return limitFulfillEncryptedHashedKeyGeneration; }
	public void setLimitFulfillEncryptedHashedKeyGeneration(Long v) { this.limitFulfillEncryptedHashedKeyGeneration = v; }

	/**
	 * Example: "fulfillVerification" with no override set returns limitDefault, 1,000,000 by
	 * default; null or any unlisted name also returns the default.
	 */
	public long limitFor(String functionName) {
		if (functionName == null) return limitDefault;
		return switch (functionName) {
		case "fulfillDecryption" -> nvl(limitFulfillDecryption, limitDefault);
		case "fulfillVerification" -> nvl(limitFulfillVerification, limitDefault);
		case "fulfillEncryptedHashedKeyGeneration" -> nvl(limitFulfillEncryptedHashedKeyGeneration, limitDefault);
		default -> limitDefault;
		};
	}
	private static long nvl(Long v, long d) { return v == null ? d : v; }
}
