/*
 * Starts a binary restore from a JSON event-bus message and reports its progress over the event
 * bus, following the same steps as the backup handler. The body becomes a StartRestoreRequest, and
 * its stanzas are gathered from its segment backup entries. That one set feeds cacheIfNeeded as
 * names and also feeds the START and STOP progress messages, with StartRestoreService running
 * between them. The promise takes the restore's result, not the result of the progress messages.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PgBackrestProgressRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.StartRestoreService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StartRestoreServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(StartRestoreServiceHandler.class);
    private final StartRestoreService startRestoreService;
    /**
     * The core Vert.x instance, used only for its event bus to post progress messages.
     */
    private final Vertx vertx;

    public StartRestoreServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                      final StartRestoreService startRestoreService,
                                      final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                      @Qualifier("coreVertx") final Vertx vertx) {
        super(publisher, cacheMessageService);
        this.startRestoreService = startRestoreService;
        this.vertx = vertx;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final StartRestoreRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        StartRestoreRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Each segment entry names a stanza, and collecting into a Set drops repeats. For
                // example, three entries where two name the same stanza give a stanzas set of two
                // elements, and both the cache step and the progress messages see those two.
                // Protobuf messages compare by field values, so equal stanzas collapse even when
                // they are distinct objects. An empty segment list yields an empty set.
                Set<Stanza> stanzas = request.getSegmentBackupNamesList().stream()
                        .map(SegmentBackupInfo::getStanza)
                        .collect(Collectors.toSet());
                // The order matches the backup flow: cache, START, restore, STOP, then complete the
                // promise. STOP follows a START only, whatever the restore's outcome: a request
                // refused by the cache (the same operation already running) sends neither, so the
                // running operation's progress goes on.
                cacheIfNeeded(message, headers, getStanzaNames(stanzas))
                        .compose(v -> requestProgress(v, request, stanzas, PgBackrestProgressRequest.ProgressOperation.START)
                                .compose(started -> startRestoreService.execute(request))
                                .onComplete(ar -> requestProgress("", request, stanzas, PgBackrestProgressRequest.ProgressOperation.STOP)))
                        .onComplete(promise);
            } catch (Exception e) {
                // Errors here are synchronous, such as an unparsable body. They occur before any
                // progress message is sent, so no STOP is owed.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Works like the backup handler's version but is typed RESTORE. It takes the deduplicated
     * stanza set as a parameter because the stanzas here come from the segment entries, not from a
     * request field. It sends with no reply handler and returns a succeeded future wrapping value,
     * so progress delivery never affects the restore's outcome.
     */
    private <T> Future<T> requestProgress(T value, StartRestoreRequest request,
                                          Set<Stanza> stanzas, PgBackrestProgressRequest.ProgressOperation operation) {
        PgBackrestProgressRequest progressRequest = PgBackrestProgressRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .setBackupConfigParam(request.getBackupConfigParam())
                .setOperation(operation)
                .setType(PgBackrestProgressRequest.ProgressType.RESTORE)
                .addAllStanza(stanzas)
                .build();
        vertx.eventBus().send(AgentOperation.PGBACKREST_PROGRESS.getName(), progressRequest);
        return Future.succeededFuture(value);
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.START_BINARY_RESTORE;
    }
}
