/*
 * Sends one progress response and completes the returned future when done.
 */
package io.arenadata.adbm.agent.grpc;

import ADBM.common.AdbmGrpcProgressResponse;

import io.vertx.core.Future;

public interface AdbmGrpcProgressResponsePublisher {

    Future<Void> publish(AdbmGrpcProgressResponse response);
}
