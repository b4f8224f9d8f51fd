package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Checks that the storages of a request can be read or written, as getAccessType says.
 */
public interface VerifyStorageAccessService {

    Future<AdbmGrpcResponse> execute(VerifyStorageRequest request);

    VerifyStorageRequest.AccessType getAccessType();
}
