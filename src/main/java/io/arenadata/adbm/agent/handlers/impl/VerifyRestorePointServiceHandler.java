/*
 * Handles a verify-restore-point event-bus message. Calling the returned supplier parses the JSON
 * body into a VerifyRestorePointRequest and collects the distinct stanza names of its segment
 * backups. It caches the request under those names through the inherited cacheIfNeeded and, once
 * that succeeds, runs VerifyRestorePointService.execute. A failed cache step skips the check, and
 * exceptions thrown while starting fail the promise.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.VerifyRestorePointService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the restore point in the backups of the requested stanzas once the request is cached for them.
 */
@Component
public class VerifyRestorePointServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(VerifyRestorePointServiceHandler.class);
    private final VerifyRestorePointService verifyRestorePointService;

    /**
     * Spring wires the publisher and cache service into the base class; this class keeps only the
     * verify service for the composed call.
     */
    @Autowired
    public VerifyRestorePointServiceHandler(AdbmGrpcResponsePublisher publisher,
                                            CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                            VerifyRestorePointService verifyRestorePointService) {
        super(publisher, cacheMessageService);
        this.verifyRestorePointService = verifyRestorePointService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final VerifyRestorePointRequest request = ProtoUtil.jsonToProtobuf(message.body(), VerifyRestorePointRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // The stanza set is built before caching, so those names are the keys the cache
                // step receives. compose passes a cache failure straight to the promise.
                cacheIfNeeded(message, headers, getVerifyRestorePointStanza(request))
                        .compose(v -> verifyRestorePointService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Maps each segment backup to its stanza's name and drops duplicates. For example, entries in
     * stanzas s1, s1 and s2 give {s1, s2}, and no entries give an empty set. The order of the set
     * is not defined.
     */
    private Set<String> getVerifyRestorePointStanza(VerifyRestorePointRequest request) {
        return request.getSegmentBackupNamesList().stream()
                .map(segmentBackupInfo -> segmentBackupInfo.getStanza().getName())
                .collect(Collectors.toSet());
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_RESTORE_POINT;
    }
}
