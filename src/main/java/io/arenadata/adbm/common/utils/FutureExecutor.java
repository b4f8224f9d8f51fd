package io.arenadata.adbm.common.utils;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs blocking code on the worker pool of the calling context, unordered, so that fan-outs run
 * concurrently. Whatever the code throws fails the returned future.
 */
@Component("futureExecutor")
public class FutureExecutor {
    private final Vertx vertx;

    public FutureExecutor(@Qualifier("coreVertx") Vertx vertx) {
        this.vertx = vertx;
    }

    public <T> Future<T> tryExecuteBlocking(ThrowableSupplier<T> supplier) {
        return vertx.executeBlocking(supplier::get, false);
    }

    public Future<Void> tryExecuteBlocking(ThrowableRunnable runnable) {
        return vertx.executeBlocking(() -> {
            runnable.run();
            return null;
        }, false);
    }
}
