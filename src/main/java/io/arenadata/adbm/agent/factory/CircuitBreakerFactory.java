/*
 * Creates a new named Vert.x circuit breaker on coreVertx on each call, configured from the
 * await-segment properties. Each call returns a separate breaker with its own state, so failures
 * counted by one breaker never open another.
 */
package io.arenadata.adbm.agent.factory;

import io.arenadata.adbm.agent.configuration.properties.AwaitSegmentReadyProperties;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Breakers used as retry loops while a segment comes up: maxRetries attempts, delay ms apart, each
 * attempt bounded by timeout ms.
 */
@Component
public class CircuitBreakerFactory {
    private final Vertx vertx;
    private final AwaitSegmentReadyProperties properties;

    public CircuitBreakerFactory(@Qualifier("coreVertx") Vertx vertx, AwaitSegmentReadyProperties properties) {
        this.vertx = vertx;
        this.properties = properties;
    }

    public CircuitBreaker createCircuitBreaker(String name) {
        // No failure threshold or reset timeout is set here, so the CircuitBreakerOptions defaults
        // apply; the retry policy waits the same delay before every retry.
        return CircuitBreaker.create(name, vertx, new CircuitBreakerOptions()
                        .setMaxRetries(properties.getMaxRetries())
                        .setTimeout(properties.getTimeout()))
                .retryPolicy(RetryPolicy.constantDelay(properties.getDelay()));
    }
}
