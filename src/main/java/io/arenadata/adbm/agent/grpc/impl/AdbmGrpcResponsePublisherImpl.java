/*
 * Publishes an operation's final response through the limiter and routes it like progress
 * messages. On a successful send it updates the request cache so that only the operation's
 * unfinished requests stay there. A failed send is only logged and leaves the cache as it was, so
 * the request stays cached.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dto.OperationResponse;
import io.arenadata.adbm.agent.grpc.AdbmGrpcMessageLimiter;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.core.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Sends the final response of an operation to the manager that asked for it (headers.replyTo), or
 * to any known manager. Once it is sent, the request is done and leaves the cache.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AdbmGrpcResponsePublisherImpl implements AdbmGrpcResponsePublisher {
    private static final String NO_MANAGER_SERVER_AVAILABLE = "No manager server available";

    private final ManagerDiscoveryService managerDiscoveryService;
    private final AdbmGrpcMessageLimiter adbmGrpcMessageLimiter;
    /**
     * Maps an operation id to a context whose requests each carry a request id.
     */
    private final CacheMessageService<String, MessageContext<String>> cacheMessageService;

    @Override
    public Future<Void> publish(OperationResponse operationResponse) {
        // From here on the limited response is used, both for routing by its headers and for the
        // send itself.
        AdbmGrpcResponse response = adbmGrpcMessageLimiter.limitCommands(operationResponse.getResponse());
        return managerDiscoveryService.get(response.getHeaders().getReplyTo())
                .or(managerDiscoveryService::get)
                .map(server -> server.getStub().sendAgentResponse(response))
                .orElseGet(() -> Future.failedFuture(NO_MANAGER_SERVER_AVAILABLE))
                .onSuccess(empty -> {
                    log.info("Response of operation {} ({}) sent", operationResponse.getOperation(),
                            operationResponse.getOperationId());
                    endRequest(response.getHeaders());
                })
                .onFailure(error -> log.error("Response of operation {} ({}) not sent: {}",
                        operationResponse.getOperation(), operationResponse.getOperationId(), error.getMessage()))
                .mapEmpty();
    }

    /**
     * Removes every cached request whose id equals headers.id. With requests r1 and r2 cached, the
     * response for r1 leaves r2 and stores the context again; the later response for r2 empties
     * the list and removes the whole entry.
     */
    private void endRequest(Headers headers) {
        cacheMessageService.get(headers.getOperationId()).ifPresent(context -> {
            context.getRequests().removeIf(request -> headers.getId().equals(request.getRequestId()));
            if (context.getRequests().isEmpty()) {
                cacheMessageService.remove(headers.getOperationId());
            } else {
                cacheMessageService.put(headers.getOperationId(), context);
            }
        });
    }
}
