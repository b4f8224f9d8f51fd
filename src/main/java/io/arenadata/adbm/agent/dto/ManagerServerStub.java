package io.arenadata.adbm.agent.dto;

import ADBM.VertxAdbmManagerServiceGrpc;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A known manager: its "host:grpcPort" and the stub that calls it.
 */
@Data
@AllArgsConstructor
public class ManagerServerStub {
    private String target;
    private VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub stub;
}
