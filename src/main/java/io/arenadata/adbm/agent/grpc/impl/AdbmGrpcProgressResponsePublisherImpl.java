/*
 * Routes a progress message to a manager picked by ManagerDiscoveryService and only logs failures.
 * Unlike the final-response publisher, it neither changes the message nor touches the request
 * cache.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.AdbmGrpcProgressResponse;

import io.arenadata.adbm.agent.grpc.AdbmGrpcProgressResponsePublisher;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.core.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Sends the progress of a backup or restore to the manager that asked for it, or to any known one.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AdbmGrpcProgressResponsePublisherImpl implements AdbmGrpcProgressResponsePublisher {
    private static final String NO_MANAGER_SERVER_AVAILABLE = "No manager server available";

    private final ManagerDiscoveryService managerDiscoveryService;

    @Override
    public Future<Void> publish(AdbmGrpcProgressResponse response) {
        // Tries the manager named in replyTo, then falls back to the no-argument get; if both are
        // empty the result is a failed future with NO_MANAGER_SERVER_AVAILABLE. mapEmpty drops the
        // stub's reply, so callers see only success or failure.
        return managerDiscoveryService.get(response.getHeaders().getReplyTo())
                .or(managerDiscoveryService::get)
                .map(server -> server.getStub().sendAgentProgressResponse(response))
                .orElseGet(() -> Future.failedFuture(NO_MANAGER_SERVER_AVAILABLE))
                .onFailure(error -> log.error("Progress of operation {} not sent: {}",
                        response.getHeaders().getOperationId(), error.getMessage()))
                .mapEmpty();
    }
}
