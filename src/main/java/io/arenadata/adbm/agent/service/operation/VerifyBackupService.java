package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.VerifyBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Verifies backup sets in the repository.
 */
public interface VerifyBackupService {

    Future<AdbmGrpcResponse> execute(VerifyBackupRequest request);
}
