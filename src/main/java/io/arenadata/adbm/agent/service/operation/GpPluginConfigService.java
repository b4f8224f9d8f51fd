/*
 * Declares asynchronous saves of two gpbackup storage plugin configs, each taking its own request
 * type and returning a gRPC response.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface GpPluginConfigService {

    Future<AdbmGrpcResponse> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request);

    Future<AdbmGrpcResponse> saveS3PluginConfig(SaveS3PluginConfigRequest request);
}
