/*
 * Supplier that may throw checked exceptions; FutureExecutor turns them into failed futures.
 */
package io.arenadata.adbm.common.utils;

@FunctionalInterface
public interface ThrowableSupplier<T> {
    T get() throws Exception;
}
