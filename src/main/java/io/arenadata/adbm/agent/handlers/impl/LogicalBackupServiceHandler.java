/*
 * Handles a logical-backup event-bus message. Calling the returned supplier first requires the
 * headers to target only segment -1. It then parses the JSON body into a LogicalBackupRequest,
 * caches the request under its database name through the inherited cacheIfNeeded, and runs
 * LogicalBackupService.backup once caching succeeds. Any exception thrown before the chain starts
 * fails the promise instead of escaping the supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.LogicalBackupRequest;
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
 * Runs gpbackup on the coordinator, which drives the segments itself.
 */
@Component
public class LogicalBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(LogicalBackupServiceHandler.class);
    private final LogicalBackupService logicalBackupService;

    public LogicalBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                       LogicalBackupService logicalBackupService) {
        super(publisher, cacheMessageService);
        this.logicalBackupService = logicalBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                // Passes only for exactly one segment id equal to -1. For example, [-1] runs, [-1,
                // 0] fails on size and [3] fails on value. An empty list makes getSegmentIds(0)
                // throw IndexOutOfBoundsException. Every one of these failures reaches the catch
                // and fails the promise.
                if (headers.getSegmentIdsList().size() > 1 || headers.getSegmentIds(0) != -1) {
                    throw new IllegalArgumentException("Only execution on master is allowed");
                }
                final LogicalBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), LogicalBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // The only cache key is the request's database name. If caching fails, compose
                // skips backup and that failure completes the promise.
                cacheIfNeeded(message, headers, Set.of(request.getDbName()))
                        .compose(v -> logicalBackupService.backup(request))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.LOGICAL_BACKUP;
    }
}
