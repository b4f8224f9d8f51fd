package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Writes the pgbackrest config files of a backup config, as drafts when asked.
 */
public interface CreatePgBackRestConfigFilesService {

    Future<AdbmGrpcResponse> execute(CreateBackupConfigFilesRequest request);
}
