package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Restores the requested segments from their backup sets with pgbackrest.
 */
public interface StartRestoreService {

    Future<AdbmGrpcResponse> execute(StartRestoreRequest request);
}
