/*
 * Installs a process-wide RxJava error handler once this configuration bean is constructed,
 * replacing any handler set before.
 */
package net.mellelor.decryptionoracle.config;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * Global RxJava error handling configuration.
 */
@Configuration
public class RxJavaConfig {
    private static final Logger log = LoggerFactory.getLogger(RxJavaConfig.class);

    @PostConstruct
    public void setupRxJavaErrorHandler() {
        RxJavaPlugins.setErrorHandler(e -> {
            // UndeliverableException wraps errors raised after the subscriber can no longer
            // receive them; those caused by IOException are logged only as warnings, without a
            // stack trace.
            if (e instanceof UndeliverableException
                    && e.getCause() instanceof IOException) {
                // Only warn about this known noisy exception
                log.warn("RxJava undeliverable IO exception during shutdown: {}", e.getMessage());
                return;
            }
            // Log all other exceptions as errors
            log.error("RxJava global error handler caught exception", e);
        });
    }
}
