/*
 * Declares an asynchronous read of the cluster's segment configuration.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.AdbSegmentConfigurationResponse;

import io.vertx.core.Future;

public interface AdbSegmentConfigurationService {

    Future<AdbSegmentConfigurationResponse> getConfiguration();
}
