package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.RestoreTableRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Restores single tables: fetches them from a backup into temporary instances, loads them into the
 * live database and removes the temporary data.
 */
public interface TableRestoreService {

    Future<AdbmGrpcResponse> fetchData(FetchDataForRestoreRequest request);

    Future<AdbmGrpcResponse> restoreTable(RestoreTableRequest request);

    Future<AdbmGrpcResponse> cleanupTempData(CleanupTempDataRequest request);
}
