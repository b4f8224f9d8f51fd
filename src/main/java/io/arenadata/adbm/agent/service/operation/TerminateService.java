package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Stops the pgbackrest work of the agent.
 */
public interface TerminateService {

    Future<AdbmGrpcResponse> execute(TerminateRequest request);
}
