/*
 * Handles recover-cluster commands that arrive as JSON event-bus messages. The body is parsed into
 * a RecoverClusterRequest and passed straight to RecoverClusterService, with no stanza caching
 * step, and the service's future decides the outcome. The work is wrapped in a Supplier, so
 * nothing is parsed or run until the base handler calls get().
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.RecoverClusterService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RecoverClusterServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RecoverClusterServiceHandler.class);
    private final RecoverClusterService recoverClusterService;

    public RecoverClusterServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                        final RecoverClusterService recoverClusterService,
                                        final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.recoverClusterService = recoverClusterService;
    }

    /**
     * Each call to get() on the returned Supplier builds a fresh future and runs the parse and the
     * recovery again. onComplete(promise) passes the service result through unchanged, whether it
     * succeeds or fails.
     */
    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final RecoverClusterRequest request = ProtoUtil.jsonToProtobuf(message.body(), RecoverClusterRequest.newBuilder());
                log.debug("Received recover cluster command request for executing {}", message.body());
                recoverClusterService.recover(request)
                    .onComplete(promise);
            } catch (Exception e) {
                // Only synchronous failures reach this catch, such as a body that fails to parse.
                // A failure inside the recovery arrives through the future instead. Because e is
                // the last argument, SLF4J logs its stack trace.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RECOVER_CLUSTER;
    }
}
