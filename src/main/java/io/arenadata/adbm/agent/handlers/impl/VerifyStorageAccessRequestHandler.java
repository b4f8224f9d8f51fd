/*
 * Handles a verify-storage-access event-bus message by choosing one of the injected
 * VerifyStorageAccessService beans. When the returned supplier is called, it parses the JSON body
 * into a VerifyStorageRequest. It scans the service list for the first service whose access type
 * equals the request's, and that service's execute future completes the returned future. No cache
 * step or segment check runs.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.VerifyStorageAccessService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs the read or the write check of the request's storages, as its access type says.
 */
@Component
public class VerifyStorageAccessRequestHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(VerifyStorageAccessRequestHandler.class);

    /**
     * Holds all injected VerifyStorageAccessService beans. A service is chosen per request by
     * getAccessType, so a bean with a new access type is picked up without changing this handler.
     */
    private final List<VerifyStorageAccessService> verifyStorageAccessServices;

    public VerifyStorageAccessRequestHandler(AdbmGrpcResponsePublisher publisher,
                                             CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                             List<VerifyStorageAccessService> verifyStorageAccessServices) {
        super(publisher, cacheMessageService);
        this.verifyStorageAccessServices = verifyStorageAccessServices;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final VerifyStorageRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        VerifyStorageRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // If two services report the same access type, the first in list order wins. If
                // none matches, orElseThrow throws an IllegalArgumentException naming the
                // unsupported type, and the catch turns it into a failed future.
                verifyStorageAccessServices.stream()
                        .filter(service -> service.getAccessType() == request.getAccessType())
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Not supported access type: " + request.getAccessType()))
                        .execute(request)
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_STORAGE_ACCESS;
    }
}
