/*
 * Event-bus handler for the apply-config operation: it turns the JSON body into an
 * ApplyBackupConfigRequest and passes it to ApplyBackupConfigService, whose future becomes the
 * handler's result. Parsing and the service call are both wrapped in a Supplier, so nothing runs
 * until get is called.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the config files of a backup config and creates and checks its stanzas. Short, so the request is not cached.
 */
@Component
public class ApplyBackupConfigHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(ApplyBackupConfigHandler.class);
    private final ApplyBackupConfigService applyBackupConfigService;

    @Autowired
    public ApplyBackupConfigHandler(AdbmGrpcResponsePublisher publisher,
                                    CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                    ApplyBackupConfigService applyBackupConfigService) {
        super(publisher, cacheMessageService);
        this.applyBackupConfigService = applyBackupConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Through onComplete the promise ends with the service's own result or failure, so a
        // failed apply reaches the caller as a failed future.
        return () -> Future.future(promise -> {
            try {
                final ApplyBackupConfigRequest request = ProtoUtil.jsonToProtobuf(message.body(), ApplyBackupConfigRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                applyBackupConfigService.execute(request)
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        // This value picks the event-bus address the handler listens on.
        return AgentOperation.APPLY_CONFIG;
    }
}
