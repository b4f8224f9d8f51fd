package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Writes the pgbackrest config files of a backup config and creates and checks its stanzas.
 */
public interface ApplyBackupConfigService {

    Future<AdbmGrpcResponse> execute(ApplyBackupConfigRequest request);
}
