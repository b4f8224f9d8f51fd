/*
 * Asks the agent whether the two primaries' data directories are stopped while the cluster runs,
 * and expects a failure whose second error says the segments on the host have not been stopped.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ADBM.agent.CheckClusterStoppedRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;

import org.junit.jupiter.api.Test;

class CheckClusterStoppedTest extends AgentTestBase {

    @Test
    void runningSegmentsAreReportedAsNotStopped() {
        agent.checkClusterStopped(CheckClusterStoppedRequest.newBuilder()
                .setHeaders(headers("check-stopped", 0, 1))
                .addDataDir("/home/gpadmin/cluster/primary/gpseg0")
                .addDataDir("/home/gpadmin/cluster/primary/gpseg1")
                .build());

        AdbmGrpcResponse response = awaitResponse("check-stopped", 30);
        assertFalse(response.getSuccess());
        // Two errors are expected for the two segments in the headers; only the second error's
        // text is checked.
        assertEquals(2, response.getErrorCount());
        assertEquals("Segments on the host have not been stopped", response.getError(1).getMessage());
    }
}
