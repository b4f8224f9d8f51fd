/*
 * Handles verify-backup requests from JSON event-bus messages. The body becomes a
 * VerifyBackupRequest, and getVerifyBackupStanza collects the stanza names from its verify sets
 * for cacheIfNeeded. VerifyBackupService runs only if that step succeeds. The service's result, or
 * the first failure along the chain, completes the promise behind the Supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyBackupRequest;
import ADBM.agent.VerifyBackupSet;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.VerifyBackupService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VerifyBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(VerifyBackupServiceHandler.class);
    private final VerifyBackupService verifyBackupService;

    @Autowired
    public VerifyBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                      VerifyBackupService verifyBackupService,
                                      CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.verifyBackupService = verifyBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                VerifyBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), VerifyBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                cacheIfNeeded(message, headers, getVerifyBackupStanza(request))
                        .compose(v -> verifyBackupService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // Unlike the other handlers' catch blocks, this log line leaves out the headers. e
                // is still passed last, so its stack trace is logged. Only synchronous errors,
                // such as a failed parse, arrive here.
                log.error("Verify backup action failed: {}", e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Maps each verify set to its stanza name and collects the names into a Set, so repeated names
     * collapse: verify sets naming "a", "a" and "b" yield {"a", "b"}. The order of the list is not
     * kept. An empty list gives an empty set, and that empty set is what cacheIfNeeded then
     * receives.
     */
    private Set<String> getVerifyBackupStanza(VerifyBackupRequest request) {
        return request.getVerifyBackupSetList().stream()
                .map(VerifyBackupSet::getStanzaName)
                .collect(Collectors.toSet());
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_BACKUP;
    }
}
