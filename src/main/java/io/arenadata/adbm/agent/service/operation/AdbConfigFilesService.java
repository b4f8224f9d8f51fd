/*
 * Declares asynchronous operations on instance config files: list the ones to back up, copy them
 * into a backup directory, and copy them back from it.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.GetAdbConfigFilesForBackupResponse;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface AdbConfigFilesService {

    Future<GetAdbConfigFilesForBackupResponse> getFiles();

    Future<AdbmGrpcResponse> backup(BackupAdbConfigFilesRequest request);

    Future<AdbmGrpcResponse> restore(RestoreAdbConfigFilesRequest request);
}
