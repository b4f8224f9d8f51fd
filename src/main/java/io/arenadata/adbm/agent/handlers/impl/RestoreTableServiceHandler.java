/*
 * Handles a table restore per JSON event-bus request. The body becomes a RestoreTableRequest, and
 * the single stanza name it carries is given to cacheIfNeeded. TableRestoreService.restoreTable
 * runs only after that step succeeds, and its outcome completes the promise behind the Supplier
 * handed to the base handler.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RestoreTableRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.TableRestoreService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreTableServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RestoreTableServiceHandler.class);
    private final TableRestoreService tableRestoreService;

    @Autowired
    public RestoreTableServiceHandler(AdbmGrpcResponsePublisher publisher,
                                      TableRestoreService tableRestoreService,
                                      CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.tableRestoreService = tableRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final RestoreTableRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        RestoreTableRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Set.of wraps the request's one stanza name, so the cache step always sees
                // exactly one name. The other cached handlers instead pass sets built from lists.
                // A failed cache step skips restoreTable and fails the promise directly.
                cacheIfNeeded(message, headers, Set.of(request.getStanza().getName()))
                        .compose(v -> tableRestoreService.restoreTable(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // There are three placeholders and four arguments. SLF4J fills the placeholders
                // with the operation, the headers and the message, and treats the trailing e as
                // the throwable, so its stack trace is logged.
                log.error("Failed to start {} request: {}; {}", getOperation(), headers, e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RESTORE_TABLE;
    }
}
