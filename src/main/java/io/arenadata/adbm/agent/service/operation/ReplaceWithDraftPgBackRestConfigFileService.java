package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Puts the draft config files of a backup config in place of its config files.
 */
public interface ReplaceWithDraftPgBackRestConfigFileService {

    Future<AdbmGrpcResponse> execute(ReplaceWithDraftBackupConfigFileRequest request);
}
