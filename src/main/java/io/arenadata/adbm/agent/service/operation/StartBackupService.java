package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Backs up the requested stanzas with pgbackrest.
 */
public interface StartBackupService {

    Future<AdbmGrpcResponse> execute(StartBackupRequest request);
}
