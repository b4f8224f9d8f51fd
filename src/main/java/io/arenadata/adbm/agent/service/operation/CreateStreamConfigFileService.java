package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Writes the pgbackrest config file of a stream and links it.
 */
public interface CreateStreamConfigFileService {

    Future<AdbmGrpcResponse> execute(CreateStreamConfigFileRequest request);
}
