/*
 * Handles the operation that backs up ADB config files: the JSON body is parsed into a
 * BackupAdbConfigFilesRequest and handed to AdbConfigFilesService.backup, whose future is the
 * result. Unlike the cleanup and delete handlers, it does not call cacheIfNeeded before running.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.BackupAdbConfigFilesRequest;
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

@Component
public class BackupAdbConfigFilesServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(BackupAdbConfigFilesServiceHandler.class);
    private final AdbConfigFilesService adbConfigFilesService;

    /**
     * Dependencies come by constructor injection; the publisher and cache go to the base handler.
     */
    public BackupAdbConfigFilesServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                          final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                          final AdbConfigFilesService adbConfigFilesService) {
        super(publisher, cacheMessageService);
        this.adbConfigFilesService = adbConfigFilesService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Building the future inside a Supplier defers parsing and the backup until get is called,
        // and each call to get starts a fresh run.
        return () -> Future.future(promise -> {
            try {
                final BackupAdbConfigFilesRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        BackupAdbConfigFilesRequest.newBuilder());
                log.debug("Received backup config files request for executing {}", message.body());
                // onComplete passes the backup's success or failure straight into the promise.
                adbConfigFilesService.backup(request)
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.BACKUP_ADB_CONFIG_FILES;
    }
}
