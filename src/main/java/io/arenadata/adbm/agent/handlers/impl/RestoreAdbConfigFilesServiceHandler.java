/*
 * Handles a restore-config-files event-bus message by parsing its JSON body into a
 * RestoreAdbConfigFilesRequest and handing it straight to AdbConfigFilesService.restore. It calls
 * no cacheIfNeeded and does not inspect the headers' segment ids. Work starts only when the
 * returned supplier is called. The service's result, or a parse or start-up exception, completes
 * the returned future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.AdbConfigFilesService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so Spring creates it with the publisher, the cache service and
 * AdbConfigFilesService injected through its constructor.
 */
@Component
public class RestoreAdbConfigFilesServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RestoreAdbConfigFilesServiceHandler.class);
    private final AdbConfigFilesService adbConfigFilesService;

    public RestoreAdbConfigFilesServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                          final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                          final AdbConfigFilesService adbConfigFilesService) {
        super(publisher, cacheMessageService);
        this.adbConfigFilesService = adbConfigFilesService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final RestoreAdbConfigFilesRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        RestoreAdbConfigFilesRequest.newBuilder());
                log.debug("Received restore config files request for executing {}", message.body());
                // The service's future is passed through unchanged: onComplete(promise) gives the
                // returned future the same result or failure.
                adbConfigFilesService.restore(request)
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RESTORE_ADB_CONFIG_FILES;
    }
}
