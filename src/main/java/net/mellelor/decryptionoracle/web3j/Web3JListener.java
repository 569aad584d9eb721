package net.mellelor.decryptionoracle.web3j;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.filters.FilterException;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.EthLog;
import org.web3j.protocol.core.methods.response.Log;

/**
 * <p> Web3j Listener Class </p>
 * <p> This is the service class that registers the web3j listeners.</p>
 */

@Service
public final class Web3JListener {

	private static final Logger logger = LoggerFactory.getLogger(Web3JListener.class);

	private static final long listenerReSubscriptionDelay = 5000L;

	public interface ListenerHandle extends AutoCloseable {
		/** Whether this subscription is still open/active. */
		boolean isOpen();
		/** Cancel the subscription (idempotent). */
		@Override void close();
	}

	/** Concrete handle for Flowable-based subscriptions. */
	private static final class DisposableHandle implements ListenerHandle {
		private final Disposable disposable;
		private volatile boolean closed;
		private DisposableHandle(Disposable disposable) { this.disposable = disposable; }
		@Override public boolean isOpen() { return !closed && disposable != null && !disposable.isDisposed(); }
		@Override public void close() {
			// Repeated close calls do nothing after the first.
			if (closed) return;
			closed = true;
			if (disposable != null && !disposable.isDisposed()) disposable.dispose();
		}
	}

	private final Web3j web3j;
	private final long pollIntervalMs;

	public Web3JListener(Web3j web3j, @Value("${ethereum.listener.pollIntervalMs:2000}") long pollIntervalMs) {
		this.web3j = Objects.requireNonNull(web3j, "web3j");
		this.pollIntervalMs = pollIntervalMs;
	}

	/**
	 * Start an event listener from, and including, the given start block for all logs emitted from <tt>contractAddress</tt>.
	 *
	 * @param contractAddress The address of the contract to listen on.
	 * @param start Block from which to listen (inclusive). Use {@link DefaultBlockParameterName#EARLIEST} to scan from genesis, or {@link DefaultBlockParameterName#LATEST} when to allow new events only.
	 * @param onEvent Consumer to receive each emitted {@link Log}.
	 * @param onError Consumer to receive exceptions raised by the subscription if they are non-recoverable.
	 * @return {@link ListenerHandle} that can be used to cancel the subscription and check its state.
	 * This listener is self-healing. If the server drops the filter,
	 * it will automatically attempt to re-subscribe after a short delay. Other
	 * errors are reported via {@code onError}.
	 */
	public ListenerHandle listenToLogs(final String contractAddress,
	                                   final DefaultBlockParameter start,
	                                   final Consumer<Log> onEvent,
	                                   final Consumer<Throwable> onError) {

		Objects.requireNonNull(contractAddress, "contractAddress");
		Objects.requireNonNull(start, "start");
		Objects.requireNonNull(onEvent, "onEvent");
		Objects.requireNonNull(onError, "onError");

		// Filter to ensure all logs of the contract are listened to.
		final EthFilter filter = new EthFilter(start, DefaultBlockParameterName.LATEST, contractAddress);

		final Flowable<Log> flowable = web3j
				.ethLogFlowable(filter)
				// Re-subscribe when the server dropped the filter
				.retryWhen(errors -> errors.flatMap(err -> {
					// If the server deleted the filter, create a new one
					if (isFilterNotFound(err)) {
						logger.warn("Filter not found for contract {}. Will attempt to re-subscribe in {} ms.", contractAddress, listenerReSubscriptionDelay);
						// Re-subscription repeats the same filter, start block included, and is
						// retried with no limit every 5 seconds.
						return Flowable.timer(listenerReSubscriptionDelay, TimeUnit.MILLISECONDS);
					}

					// Any other error is logged and forwarded to the onError consumer.
					logger.error("Non-recoverable error in logs stream for contract {}.", contractAddress, err);
					return Flowable.error(err);
				}));

		final Disposable disposable = flowable.subscribe(onEvent::accept, onError::accept);
		return new DisposableHandle(disposable);
	}

	/**
	 * Variant accepting a numeric start block. When {@code null}, starts from EARLIEST.
	 *
	 * @param contractAddress The address of the contract to listen on.
	 * @param fromBlock Block from which to listen (inclusive). Use {@code null} to scan from genesis.
	 * @param onEvent Consumer to receive each emitted {@link Log}.
	 * @param onError Consumer to receive exceptions raised by the subscription if they are non-recoverable.
	 * @return {@link ListenerHandle} that can be used to cancel the subscription and check its state.
	 */
	public ListenerHandle listenToLogs(String contractAddress,
									   BigInteger fromBlock,
									   Consumer<Log> onEvent,
									   Consumer<Throwable> onError) {
		final DefaultBlockParameter start = (fromBlock == null)
				? DefaultBlockParameterName.EARLIEST
				: new DefaultBlockParameterNumber(fromBlock);
		return listenToLogs(contractAddress, start, onEvent, onError);
	}

	/**
	 * Poor man's alternative to handle the case that the filter is dropped on the server.
	 * Polls logs in block ranges after the last observed block up to "latest" with a fixed delay.
	 * Emits only logs strictly newer than the last observed block.
	 *
	 * @param contractAddress The address of the contract to listen on.
	 * @param fromBlock Last observed block if numeric (logs after it are emitted); otherwise polling starts at the latest block.
	 * @param onEvent Consumer for each new {@link Log}.
	 * @param onError Consumer for exceptions during polling.
	 * @return {@link ListenerHandle} to close the poller.
	 */
	public ListenerHandle listenToLogsPolling(String contractAddress,
	                                          DefaultBlockParameter fromBlock,
	                                          Consumer<Log> onEvent,
	                                          Consumer<Throwable> onError) {
		Objects.requireNonNull(contractAddress);
		Objects.requireNonNull(fromBlock);
		Objects.requireNonNull(onEvent);
		Objects.requireNonNull(onError);

		final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
			// Requires an address of at least 8 characters, or the substring throws before polling
			// starts.
			Thread t = new Thread(r, "logs-poller-" + contractAddress.substring(2, 8));
			t.setDaemon(true);
			return t;
		});

		final AtomicBoolean closed = new AtomicBoolean(false);
		BigInteger startBlock;
		try {
			if (fromBlock instanceof DefaultBlockParameterNumber) {
				startBlock = ((DefaultBlockParameterNumber) fromBlock).getBlockNumber();
			} else {
				BigInteger latest = web3j.ethBlockNumber().send().getBlockNumber();
				// Starting one below latest makes the first poll include the current latest block;
				// with latest 100 the cursor is 99 and the first range begins at 100.
				startBlock = latest.subtract(BigInteger.ONE).max(BigInteger.ZERO);
			}
		} catch (Exception e) {
			onError.accept(e);
			// After a failed lookup the cursor stays unset; the first poll that reads the latest
			// block sets it one below, as above.
			startBlock = null;
		}

		final BigInteger[] cursor = new BigInteger[] { startBlock };

		logger.info("Polling contract {} at {} sec intervalls, starting at block {}.", contractAddress, pollIntervalMs / 1.0e3, startBlock);

		// Fixed delay means runs never overlap, and the single thread is the only writer of the
		// cursor.
		exec.scheduleWithFixedDelay(() -> {
			if (closed.get()) return;
			try {
				BigInteger latest = web3j.ethBlockNumber().send().getBlockNumber();
				if (cursor[0] == null) cursor[0] = latest.subtract(BigInteger.ONE).max(BigInteger.ZERO);
				BigInteger from = cursor[0].add(BigInteger.ONE);
				if (from.compareTo(latest) > 0) return; // Nothing new.

				EthFilter f = new EthFilter(new DefaultBlockParameterNumber(from),
						new DefaultBlockParameterNumber(latest),
						contractAddress);
				EthLog resp = web3j.ethGetLogs(f).send();

				// Sorted by block, transaction index and log index; entries missing these values,
				// as pending logs may, go last.
				final Comparator<Log> LOG_ORDER =
						Comparator.comparing(Log::getBlockNumber, Comparator.nullsLast(BigInteger::compareTo))
								.thenComparing(Log::getTransactionIndex, Comparator.nullsLast(BigInteger::compareTo))
								.thenComparing(Log::getLogIndex,         Comparator.nullsLast(BigInteger::compareTo));

				List<Log> logs = resp.getLogs().stream()
						.map(lr -> (Log) lr.get())
						.sorted(LOG_ORDER)
						.toList();

				for (Log l : logs) onEvent.accept(l);
				// The cursor moves only after every log of the range was delivered; if a poll
				// fails, the same range is fetched again next time, so logs already passed on
				// before the failure are delivered again.
				cursor[0] = latest;
			} catch (Throwable t) {
				onError.accept(t);
			}
		}, 0L, pollIntervalMs, TimeUnit.MILLISECONDS);

		return new ListenerHandle() {
			@Override public boolean isOpen() { return !closed.get() && !exec.isShutdown(); }
			// shutdownNow interrupts a poll in flight; the flag stops a run that still begins
			// before shutdown.
			@Override public void close() { closed.set(true); exec.shutdownNow(); }
		};
	}

	/** True when the server reports that the filter id is no longer valid. */
	private static boolean isFilterNotFound(Throwable t) {
		if (!(t instanceof FilterException)) return false;
		final String msg = t.getMessage();
		// Only FilterException messages containing "filter not found", ignoring case, are treated
		// as recoverable.
		return msg != null && msg.toLowerCase().contains("filter not found");
	}
}
