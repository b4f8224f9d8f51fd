/*
 * Handles the stream config file operation: the body is parsed as a CreateStreamConfigFileRequest
 * and passed to CreateStreamConfigFileService, whose future becomes the response future. Work
 * starts only when the returned Supplier is invoked.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CreateStreamConfigFileService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the config file of a stream. Short, so the request is not cached.
 */
@Component
public class CreateStreamPgBackRestConfigFileHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CreateStreamPgBackRestConfigFileHandler.class);
    private final CreateStreamConfigFileService createStreamConfigFileService;

    @Autowired
    public CreateStreamPgBackRestConfigFileHandler(AdbmGrpcResponsePublisher publisher,
                                                   CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                                   CreateStreamConfigFileService createStreamConfigFileService) {
        // The base handler receives the publisher and the cache service.
        super(publisher, cacheMessageService);
        this.createStreamConfigFileService = createStreamConfigFileService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Each get call builds a new future and runs parsing and the service again.
        return () -> Future.future(promise -> {
            try {
                // ProtoUtil.jsonToProtobuf fills the builder from the message body; anything it
                // throws goes to the catch below.
                final CreateStreamConfigFileRequest request = ProtoUtil.jsonToProtobuf(message.body(), CreateStreamConfigFileRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Success or failure of the service passes to the promise unchanged.
                createStreamConfigFileService.execute(request)
                        .onComplete(promise);
            } catch (Exception e) {
                // The headers appear in the log line so a failed start can be matched to its
                // request.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        // Ties the handler to its event-bus address.
        return AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE;
    }
}
