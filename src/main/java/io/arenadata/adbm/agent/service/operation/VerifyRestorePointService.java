package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Checks that a named restore point is in the WAL of backup sets.
 */
public interface VerifyRestorePointService {

    Future<AdbmGrpcResponse> execute(VerifyRestorePointRequest request);
}
