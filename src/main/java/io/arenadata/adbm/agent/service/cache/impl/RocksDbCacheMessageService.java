/*
 * Persists in-flight message contexts in an embedded RocksDB store. The constructor loads the
 * native library, creates the directory and opens the store. Every later call encodes the String
 * key as UTF-8 bytes and the value as Jackson JSON bytes, and get and getAll decode them back with
 * the shared TYPE reference. The single db handle is shared by all methods and is closed when
 * Spring destroys the bean, so no call may come after that.
 */
package io.arenadata.adbm.agent.service.cache.impl;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.PreDestroy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The operations in flight, kept in RocksDB as JSON under their operationId, so that they survive
 * a restart of the agent.
 */
@Service
public class RocksDbCacheMessageService implements CacheMessageService<String, MessageContext<String>> {
    /**
     * Captures the full generic type, so Jackson builds a MessageContext<String> rather than a raw
     * MessageContext from the stored bytes.
     */
    private static final TypeReference<MessageContext<String>> TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;
    private final RocksDB db;

    @SneakyThrows
    public RocksDbCacheMessageService(ObjectMapper objectMapper, @Value("${cache.rocksdb.path}") String path) {
        // Loads the native RocksDB library, which must happen before open is called.
        RocksDB.loadLibrary();
        // Creates the whole directory path, parents included, before RocksDB opens it.
        Files.createDirectories(Paths.get(path));
        this.objectMapper = objectMapper;
        // createIfMissing makes an empty store on first start; an existing store at path is
        // reopened with its entries.
        this.db = RocksDB.open(new Options().setCreateIfMissing(true), path);
    }

    @Override
    @SneakyThrows
    public Collection<MessageContext<String>> getAll() {
        List<MessageContext<String>> contexts = new ArrayList<>();
        try (RocksIterator iterator = db.newIterator()) {
            // Walks every entry in the store's key order, which is bytewise by default, so the
            // list is sorted by key bytes and not by insertion. An empty store gives an empty
            // list.
            for (iterator.seekToFirst(); iterator.isValid(); iterator.next()) {
                // A value that fails to parse is rethrown unchecked through SneakyThrows and
                // aborts the whole listing.
                contexts.add(objectMapper.readValue(iterator.value(), TYPE));
            }
        }
        return contexts;
    }

    @Override
    @SneakyThrows
    public Optional<MessageContext<String>> get(String key) {
        // RocksDB returns null for an absent key, which becomes Optional.empty().
        byte[] value = db.get(key.getBytes(StandardCharsets.UTF_8));
        return value == null ? Optional.empty() : Optional.of(objectMapper.readValue(value, TYPE));
    }

    @Override
    @SneakyThrows
    public void put(String key, MessageContext<String> value) {
        // Overwrites any value already stored under the same key.
        db.put(key.getBytes(StandardCharsets.UTF_8), objectMapper.writeValueAsBytes(value));
    }

    @Override
    @SneakyThrows
    public void remove(String key) {
        // Deleting a key that is not present changes nothing.
        db.delete(key.getBytes(StandardCharsets.UTF_8));
    }

    @PreDestroy
    public void close() {
        // Releases the native store handle when the bean is destroyed.
        db.close();
    }
}
