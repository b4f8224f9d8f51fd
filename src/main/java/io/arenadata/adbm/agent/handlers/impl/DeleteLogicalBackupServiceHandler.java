/*
 * Handles deleting a logical backup. It refuses any request not aimed only at segment id -1, which
 * the exception message calls master, then parses the body, passes the backup name to
 * cacheIfNeeded and calls LogicalBackupService.delete. All steps run inside a Supplier, and every
 * failure ends as a failed future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.LogicalBackupService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Deletes a logical backup set from the coordinator, for the whole cluster.
 */
@Component
public class DeleteLogicalBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(DeleteLogicalBackupServiceHandler.class);
    private final LogicalBackupService logicalBackupService;

    public DeleteLogicalBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                             CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                             LogicalBackupService logicalBackupService) {
        super(publisher, cacheMessageService);
        this.logicalBackupService = logicalBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                // Passes only when the list is exactly [-1]: [-1, 0] fails on size and [2] on the
                // value. An empty list makes getSegmentIds(0) throw, which the catch also turns
                // into a failure.
                if (headers.getSegmentIdsList().size() > 1 || headers.getSegmentIds(0) != -1) {
                    throw new IllegalArgumentException("Only execution on master is allowed");
                }
                final DeleteLogicalBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), DeleteLogicalBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // The backup name is the only key handed to cacheIfNeeded, and delete runs only
                // after that future succeeds.
                cacheIfNeeded(message, headers, Set.of(request.getBackupName()))
                        .compose(v -> logicalBackupService.delete(request))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.DELETE_LOGICAL_BACKUP;
    }
}
