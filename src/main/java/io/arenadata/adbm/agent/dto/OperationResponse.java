/*
 * Pairs a gRPC response with the operation ID and operation kind it answers, in one Lombok data
 * object.
 */
package io.arenadata.adbm.agent.dto;

import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OperationResponse {
    private String operationId;
    private AgentOperation operation;
    private AdbmGrpcResponse response;
}
