/*
 * Transforms an outgoing gRPC response; the response publisher sends the returned one.
 */
package io.arenadata.adbm.agent.grpc;

import ADBM.common.AdbmGrpcResponse;

public interface AdbmGrpcMessageLimiter {

    AdbmGrpcResponse limitCommands(AdbmGrpcResponse message);
}
