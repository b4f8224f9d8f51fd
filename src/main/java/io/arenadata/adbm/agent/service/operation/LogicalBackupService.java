/*
 * Declares asynchronous logical backup, restore and deletion of backups, each answering with an
 * AdbmGrpcResponse future.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface LogicalBackupService {

    Future<AdbmGrpcResponse> backup(LogicalBackupRequest request);

    Future<AdbmGrpcResponse> restore(LogicalRestoreRequest request);

    Future<AdbmGrpcResponse> delete(DeleteLogicalBackupRequest request);
}
