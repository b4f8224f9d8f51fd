/*
 * Handles a check-stanza-exists request that arrives as a JSON event-bus message. The body is
 * parsed into a CheckStanzaExistsRequest, and the message goes to the inherited cacheIfNeeded
 * together with the single stanza name from the request. Only after that future succeeds is the
 * check handed to GetBackupInfoService. The resulting AdbmGrpcResponse future is returned through
 * the Supplier the base class asks for, so nothing runs until that supplier is invoked.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CheckStanzaExistsRequest;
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

import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CheckStanzaExistsRequestHandler extends AbstractServiceHandler {

    private final static Logger log = LoggerFactory.getLogger(CheckStanzaExistsRequestHandler.class);

    private final GetBackupInfoService getBackupInfoService;

    public CheckStanzaExistsRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                           final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           GetBackupInfoService getBackupInfoService) {
        super(publisher, cacheMessageService);
        this.getBackupInfoService = getBackupInfoService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Parsing happens inside the supplied lambda, so a malformed body fails the returned
        // future instead of throwing out of getExecutableFunction.
        return () -> Future.future(promise -> {
            try {
                CheckStanzaExistsRequest checkStanzaExistsRequest = ProtoUtil.jsonToProtobuf(message.body(), CheckStanzaExistsRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                // compose skips the check entirely when cacheIfNeeded fails; the set holds exactly
                // one name, the stanza of this request.
                cacheIfNeeded(message, headers, Set.of(checkStanzaExistsRequest.getStanza().getName()))
                        .compose(v -> getBackupInfoService.check(checkStanzaExistsRequest))
                        .onComplete(promise);
            } catch (Exception e) {
                // Any exception thrown while parsing or building the chain fails the promise, so
                // the caller sees a failed future instead of a thrown exception.
                log.error("Failed to start request: {}: {}", headers, e.getMessage());
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CHECK_STANZA_EXISTS;
    }
}
