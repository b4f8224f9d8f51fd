/*
 * Starts a binary backup from a JSON event-bus message and reports its progress over the event
 * bus. The body is parsed into a StartBackupRequest, and cacheIfNeeded receives the request's
 * stanza names. requestProgress then posts a START message built from the request,
 * StartBackupService runs the backup, and a STOP message follows once the backup future completes.
 * The promise ends with the backup's own result, and the progress messages never change it.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PgBackrestProgressRequest;
import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.StartBackupService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StartBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(StartBackupServiceHandler.class);
    private final StartBackupService startBackupService;
    /**
     * The core Vert.x instance, picked by the coreVertx qualifier. It is used only for its event
     * bus, to post progress messages to the PGBACKREST_PROGRESS address.
     */
    private final Vertx vertx;

    @Autowired
    public StartBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                     StartBackupService startBackupService,
                                     CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                     @Qualifier("coreVertx") Vertx vertx) {
        super(publisher, cacheMessageService);
        this.startBackupService = startBackupService;
        this.vertx = vertx;
    }

    /**
     * onComplete returns the backup future itself. The outer onComplete(promise) therefore
     * receives the backup result, and the future returned by the STOP call is discarded.
     */
    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final StartBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), StartBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Steps run in order: cache stanzas, announce START, run the backup, announce STOP,
                // then complete the promise. STOP follows a START only, whatever the backup's
                // outcome: a request refused by the cache (the same operation already running)
                // sends neither, so the running operation's progress goes on.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> requestProgress(v, request, PgBackrestProgressRequest.ProgressOperation.START)
                                .compose(started -> startBackupService.execute(request))
                                .onComplete(ar -> requestProgress("", request, PgBackrestProgressRequest.ProgressOperation.STOP)))
                        .onComplete(promise);
            } catch (Exception e) {
                // Only synchronous errors, such as a body that fails to parse, land here. At that
                // point no progress message has been sent.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Builds a BACKUP-type progress message from the request's headers, its config parameter and
     * its full stanza list. It posts the message with send and no reply handler, then returns an
     * already-succeeded future holding value. Because of this, delivery of the message has no
     * effect on the backup chain. value only carries the cache step's result along the compose
     * chain.
     */
    private <T> Future<T> requestProgress(T value, StartBackupRequest request, PgBackrestProgressRequest.ProgressOperation operation) {
        PgBackrestProgressRequest progressRequest = PgBackrestProgressRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .setBackupConfigParam(request.getBackupConfigParam())
                .setOperation(operation)
                .setType(PgBackrestProgressRequest.ProgressType.BACKUP)
                .addAllStanza(request.getStanzaList())
                .build();
        vertx.eventBus()
                .send(AgentOperation.PGBACKREST_PROGRESS.getName(), progressRequest);
        return Future.succeededFuture(value);
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.START_BINARY_BACKUP;
    }
}
