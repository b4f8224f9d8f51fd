/*
 * Stores one request for the recover-segment address in a RocksDB cache, closes it, then opens a
 * second cache service on the same directory and has the agent's gRPC service replay what that
 * cache holds. A consumer registered on the address receives the replayed message; its body and
 * headers must come back exactly as stored, and the replay must add the from-cache header set to
 * "true".
 */
package io.arenadata.adbm.agent.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.agent.service.cache.impl.RocksDbCacheMessageService;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A request still in the cache when the agent stops reaches its handler again after the restart.
 */
class CachedRequestReplayTest {

    @TempDir
    Path cacheDir;

    @Test
    void requestLeftInCacheIsSentAgainAfterRestart() throws Exception {
        String address = AgentOperation.RECOVER_SEGMENT.getName();
        // Both instances use the same directory, so only what RocksDB wrote to disk can reach the
        // second one.
        RocksDbCacheMessageService before = new RocksDbCacheMessageService(new ObjectMapper(), cacheDir.toString());
        before.put("op-1", new MessageContext<>("op-1", address, new HashSet<>(List.of(
                new MessageRequest<>("req-1", "{\"dataDir\":\"/d\"}", "{\"operationId\":\"op-1\"}", Set.of("seg0-1"))))));
        // RocksDB locks its directory while open, so the first instance must close before the
        // second can open it.
        before.close();

        RocksDbCacheMessageService after = new RocksDbCacheMessageService(new ObjectMapper(), cacheDir.toString());
        Vertx vertx = Vertx.vertx();
        try {
            CompletableFuture<Message<String>> received = new CompletableFuture<>();
            // Registered before the replay so the message has a handler on its address when it is
            // sent.
            vertx.eventBus().<String>consumer(address, received::complete);
            new VertxGrpcAdbmAgentService(vertx, after).processCachedMessages();

            // get with a timeout throws TimeoutException, failing the test, if nothing arrives
            // within ten seconds.
            Message<String> message = received.get(10, TimeUnit.SECONDS);
            assertEquals("{\"dataDir\":\"/d\"}", message.body());
            assertEquals("{\"operationId\":\"op-1\"}", message.headers().get(MessageMetadata.HEADERS.getHeader()));
            assertEquals("true", message.headers().get(MessageMetadata.IS_FROM_CACHE.getHeader()));
        } finally {
            vertx.close();
            after.close();
        }
    }
}
