package io.arenadata.adbm.agent.grpc;

import io.arenadata.adbm.agent.dto.OperationResponse;
import io.vertx.core.Future;

/**
 * Sends the final response of an operation to the manager.
 */
public interface AdbmGrpcResponsePublisher {

    Future<Void> publish(OperationResponse response);
}
