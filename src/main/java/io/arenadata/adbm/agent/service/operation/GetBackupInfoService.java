package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.PgBackrestProgressRequest;
import ADBM.common.AdbmGrpcProgressResponse;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Reads pgbackrest info: the backups of stanzas, whether a stanza exists, and the progress of
 * running backups and restores.
 */
public interface GetBackupInfoService {

    Future<AdbmGrpcResponse> execute(GetBackupInfoRequest request);

    Future<AdbmGrpcResponse> check(CheckStanzaExistsRequest request);

    Future<AdbmGrpcProgressResponse> executeForProgress(PgBackrestProgressRequest progressRequest);
}
