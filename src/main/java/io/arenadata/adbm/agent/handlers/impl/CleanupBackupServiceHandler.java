/*
 * Handles a cleanup request: the JSON body becomes a CleanupBackupRequest, and the names of its
 * stanzas are given to cacheIfNeeded. CleanupBackupService runs only once that future succeeds.
 * The whole chain sits in a Supplier, so it starts when get is called.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CleanUpStanza;
import ADBM.agent.CleanupBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CleanupBackupService;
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
 * Cleans up the backups of the requested stanzas once the request is cached for them.
 */
@Component
public class CleanupBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CleanupBackupServiceHandler.class);
    private final CleanupBackupService cleanupBackupService;

    /**
     * Spring injects the three beans; the first two go to the base handler.
     */
    @Autowired
    public CleanupBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                       CleanupBackupService cleanupBackupService) {
        super(publisher, cacheMessageService);
        this.cleanupBackupService = cleanupBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final CleanupBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), CleanupBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // compose runs the cleanup only after cacheIfNeeded succeeds; if caching fails,
                // the cleanup is skipped and that failure completes the promise.
                cacheIfNeeded(message, headers, getCleanupStanza(request))
                        .compose(v -> cleanupBackupService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Collects the stanza names into a set, so duplicates collapse: stanzas "a", "b", "a" give {a,
     * b}, and an empty stanza list gives an empty set.
     */
    private Set<String> getCleanupStanza(CleanupBackupRequest request) {
        return request.getStanzaList().stream()
                .map(CleanUpStanza::getName)
                .collect(Collectors.toSet());
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CLEANUP_BACKUP;
    }
}
