/*
 * Runnable whose body may throw checked exceptions, as FutureExecutor accepts.
 */
package io.arenadata.adbm.common.utils;

@FunctionalInterface
public interface ThrowableRunnable {
    void run() throws Exception;
}
