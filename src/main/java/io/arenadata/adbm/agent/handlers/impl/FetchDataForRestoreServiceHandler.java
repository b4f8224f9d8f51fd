/*
 * Runs a fetch-data-for-restore request. The JSON body becomes a FetchDataForRestoreRequest, and
 * the distinct stanzas of its segment backups are gathered into a set. That set passes through the
 * inherited getStanzaNames to cacheIfNeeded, and TableRestoreService.fetchData runs only after
 * that step succeeds. The base class receives a Supplier, so parsing and fetching start only when
 * the supplier is called, and all outcomes land in the same promise.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.SegmentBackupInfo;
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
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FetchDataForRestoreServiceHandler extends AbstractServiceHandler {

    private final static Logger log = LoggerFactory.getLogger(FetchDataForRestoreServiceHandler.class);
    private final TableRestoreService tableRestoreService;

    @Autowired
    public FetchDataForRestoreServiceHandler(AdbmGrpcResponsePublisher publisher,
                                             TableRestoreService tableRestoreService,
                                             CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.tableRestoreService = tableRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                FetchDataForRestoreRequest fetchDataForRestoreRequest = ProtoUtil.jsonToProtobuf(message.body(), FetchDataForRestoreRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                // Collecting to a set drops duplicates: three segment backups sharing one stanza
                // give a one-element set. An empty segment list yields an empty set, which is
                // still passed on.
                cacheIfNeeded(message, headers,
                        getStanzaNames(fetchDataForRestoreRequest.getSegmentBackupNamesList().stream()
                                .map(SegmentBackupInfo::getStanza).collect(Collectors.toSet())))
                        .compose(v -> tableRestoreService.fetchData(fetchDataForRestoreRequest))
                        .onComplete(promise);
            } catch (Exception e) {
                // This catches parse errors and anything thrown while building the chain; failures
                // of the asynchronous chain arrive through onComplete instead.
                log.error("Failed to start {} request: {}; {}", getOperation(), headers, e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.FETCH_DATA_FOR_RESTORE;
    }
}
