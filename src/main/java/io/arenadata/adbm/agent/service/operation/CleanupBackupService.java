package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CleanupBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Expires backup sets, or deletes and creates again whole stanzas.
 */
public interface CleanupBackupService {

    Future<AdbmGrpcResponse> execute(CleanupBackupRequest request);
}
