/*
 * Handles a get-backup-info event-bus message whose JSON body is parsed into a
 * GetBackupInfoRequest. The returned supplier does nothing until it is called. When it is called,
 * it parses the body and caches the request through the inherited cacheIfNeeded, keyed by the
 * stanza names taken from the request's stanza list. Only after that future succeeds does it run
 * GetBackupInfoService. The result of that chain, or any exception thrown while starting it,
 * completes the single promise behind the returned future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetBackupInfoRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.GetBackupInfoService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the backups of the requested stanzas once the request is cached for them.
 */
@Component
public class GetBackupInfoHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(GetBackupInfoHandler.class);
    private final GetBackupInfoService getBackupInfoService;

    @Autowired
    public GetBackupInfoHandler(AdbmGrpcResponsePublisher publisher,
                                CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                GetBackupInfoService getBackupInfoService) {
        super(publisher, cacheMessageService);
        this.getBackupInfoService = getBackupInfoService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Future.future runs this block as soon as the supplier is called, so parse errors are
        // thrown inside the try below and become a failed future.
        return () -> Future.future(promise -> {
            try {
                final GetBackupInfoRequest request = ProtoUtil.jsonToProtobuf(message.body(), GetBackupInfoRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // compose skips the service call when caching fails and passes that failure on.
                // onComplete(promise) copies the final success or failure into the returned
                // future.
                cacheIfNeeded(message, headers, getStanzaNamesFromGetBackupInfoRequest(request.getStanzaList()))
                        .compose(v -> getBackupInfoService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_BACKUP_INFO;
    }
}
