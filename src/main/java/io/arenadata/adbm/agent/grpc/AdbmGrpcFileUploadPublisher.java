/*
 * Publishes one file described by a FileInfo and returns a Vert.x future.
 */
package io.arenadata.adbm.agent.grpc;

import io.arenadata.adbm.agent.dto.FileInfo;
import io.vertx.core.Future;

public interface AdbmGrpcFileUploadPublisher {

    Future<Void> publish(FileInfo fileInfo);
}
