/*
 * Runs segment recovery for JSON event-bus messages. The body is parsed into a
 * RecoverSegmentRequest, and cacheIfNeeded is given the names of the request's stanzas.
 * RecoverSegmentService executes the request only once that future succeeds. The promise takes
 * whatever the chain ends with, so a failed cache step fails the request and no recovery runs.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.RecoverSegmentService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RecoverSegmentRequestHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RecoverSegmentRequestHandler.class);

    private final RecoverSegmentService recoverSegmentService;

    public RecoverSegmentRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                        final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                        final RecoverSegmentService recoverSegmentService) {
        super(publisher, cacheMessageService);
        this.recoverSegmentService = recoverSegmentService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final RecoverSegmentRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        RecoverSegmentRequest.newBuilder());
                log.debug("Received recover to restore point request: {}", message.body());
                // compose calls execute only after cacheIfNeeded succeeds. If the cache step
                // fails, the failure skips the service and goes straight to onComplete(promise).
                // The service never reads the cache step's value v.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> recoverSegmentService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // This catch sees only synchronous errors, such as an unparsable body. The two
                // placeholders take the headers and the exception message, and the exception
                // itself is not passed as a logging argument.
                log.error("Failed to start request: {}: {}", headers, e.getMessage());
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RECOVER_SEGMENT;
    }
}
