package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ADBM.agent.ActualizeRolesResponse;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.protobuf.Empty;
import com.netflix.appinfo.ApplicationInfoManager;
import io.vertx.core.Future;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The coordinator of the stand-in is in production and has no standby marker: its host dispatches
 * and executes, and the Eureka metadata says so.
 */
class ActualizeRolesTest extends AgentTestBase {

    @Autowired
    private ApplicationInfoManager applicationInfoManager;

    @Test
    void rolesComeFromTheCoordinatorState() throws Exception {
        applicationInfoManager.getInfo().getMetadata().put(InstanceMetadataType.SERVER_ROLES.getValue(), "ORPHAN");

        assertRoles(agent.actualizeRoles(Empty.getDefaultInstance()));
    }

    @Test
    void forcedRolesAreDispatcherAndExecutorWithoutAStandbyMarker() throws Exception {
        applicationInfoManager.getInfo().getMetadata().put(InstanceMetadataType.SERVER_ROLES.getValue(), "ORPHAN");

        assertRoles(agent.actualizeRolesForcibly(Empty.getDefaultInstance()));
    }

    private void assertRoles(Future<ActualizeRolesResponse> reply) throws Exception {
        // Blocks up to thirty seconds on the Vert.x future; a failed future surfaces here as
        // ExecutionException.
        ActualizeRolesResponse response = reply.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        assertEquals(Set.of("DISPATCHER", "EXECUTOR"), Set.copyOf(response.getRolesList()));
        String published = applicationInfoManager.getInfo().getMetadata().get(InstanceMetadataType.SERVER_ROLES.getValue());
        // The metadata holds the roles joined by ", ", e.g. "DISPATCHER, EXECUTOR"; splitting into
        // a set makes the order irrelevant.
        assertEquals(Set.of("DISPATCHER", "EXECUTOR"), Set.of(published.split(", ")));
    }
}
