/*
 * Handles a terminate event-bus message. When the returned supplier is called, the JSON body is
 * parsed into a TerminateRequest and passed straight to TerminateService.execute, whose result
 * completes the returned future. Segment ids in the headers are not checked here. A parse or
 * start-up exception fails the promise instead of escaping the supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.TerminateService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stops the running pgbackrest work. The request is not cached: it may carry the operationId of the
 * operation it stops, whose cached request would reject it.
 */
@Component
public class TerminateServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(TerminateServiceHandler.class);
    private final TerminateService terminateService;

    /**
     * Spring injects the publisher, the cache service and TerminateService; the first two go to
     * the base class.
     */
    @Autowired
    public TerminateServiceHandler(AdbmGrpcResponsePublisher publisher,
                                   CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                   TerminateService terminateService) {
        super(publisher, cacheMessageService);
        this.terminateService = terminateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Future.future invokes this block each time the supplier runs, so every call parses and
        // executes again with a fresh promise.
        return () -> Future.future(promise -> {
            try {
                final TerminateRequest request = ProtoUtil.jsonToProtobuf(message.body(), TerminateRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Called directly with nothing composed before it, so the only failures besides
                // the service's own are those thrown while parsing.
                terminateService.execute(request)
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.TERMINATE;
    }
}
