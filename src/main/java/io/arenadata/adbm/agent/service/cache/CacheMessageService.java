/*
 * Declares a keyed cache of values: list all, look up one as an optional, store and remove.
 */
package io.arenadata.adbm.agent.service.cache;

import java.util.Collection;
import java.util.Optional;

public interface CacheMessageService<K, V> {

    Collection<V> getAll();

    Optional<V> get(K key);

    void put(K key, V value);

    void remove(K key);
}
