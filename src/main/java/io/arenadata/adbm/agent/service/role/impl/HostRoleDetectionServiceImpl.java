/*
 * Works out which roles this agent's host holds from the master data directory that
 * ClusterStateService reports. getRoles checks that the directory exists and classifies the
 * database cluster state into dispatcher, standby or orphan roles. getRolesBeforeForceRestore
 * queries no cluster state; it reads marker files inside the directory instead, choosing by the
 * Greenplum version flag. Both public methods log any failure and rethrow it wrapped in a
 * RuntimeException.
 */
package io.arenadata.adbm.agent.service.role.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.service.common.ClusterStateService;
import io.arenadata.adbm.agent.service.common.model.DatabaseClusterState;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.role.AgentRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Service for detecting host roles depending on the current state.
 * Supports Greenplum 6 and 7
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class HostRoleDetectionServiceImpl implements HostRoleDetectionService {
    private final ClusterStateService clusterStateService;
    private final CompatibilityProperties compatibilityProperties;

    @Override
    public Set<AgentRole> getRoles() {
        // Checked exceptions from the cluster state lookup become unchecked here. A
        // RuntimeException is wrapped once more as well.
        try {
            val agentRoles = getAgentRoles();
            log.debug("Determined actual agent roles: {}", agentRoles);
            return agentRoles;
        } catch (Exception e) {
            log.error("Failed to get roles", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<AgentRole> getRolesBeforeForceRestore() {
        try {
            val agentRoles = getAgentRolesBeforeForceRestore();
            log.debug("Determined agent roles before executing force restore: {}", agentRoles);
            return agentRoles;
        } catch (Exception e) {
            log.error("Failed to get roles", e);
            throw new RuntimeException(e);
        }
    }

    private Set<AgentRole> getAgentRoles() throws Exception {
        String masterDataDir = clusterStateService.getMasterDataDir();
        // isEmpty is true for both null and "". A host with no master data directory gets the
        // EXECUTOR role only.
        if (StringUtils.isEmpty(masterDataDir)) {
            return Collections.singleton(AgentRole.EXECUTOR);
        }

        // If a directory is configured but missing on disk, the result is ORPHAN and the cluster
        // state is never queried.
        if (Files.exists(Paths.get(masterDataDir))) {
            return getMasterOrStandbyRole(masterDataDir);
        } else {
            return Collections.singleton(AgentRole.ORPHAN);
        }
    }

    private Set<AgentRole> getMasterOrStandbyRole(String masterDataDir) throws Exception {
        val optionalClusterState = clusterStateService.getClusterState(masterDataDir);
        // An unknown cluster state also yields ORPHAN.
        if (optionalClusterState.isEmpty()) {
            return Set.of(AgentRole.ORPHAN);
        }
        val dbClusterState = optionalClusterState.get();

        // A state that is in neither the master set nor the standby set falls through to ORPHAN.
        if (DatabaseClusterState.MASTER_STATES.contains(dbClusterState)) {
            return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
        } else if (DatabaseClusterState.STANDBY_STATES.contains(dbClusterState)) {
            return Set.of(AgentRole.STANDBY, AgentRole.EXECUTOR);
        } else {
            return Collections.singleton(AgentRole.ORPHAN);
        }
    }

    /**
     * This path never returns ORPHAN. A data directory that does not exist simply has no marker
     * files, so it resolves to DISPATCHER plus EXECUTOR.
     */
    private Set<AgentRole> getAgentRolesBeforeForceRestore() throws Exception {
        String masterDataDir = clusterStateService.getMasterDataDir();
        if (StringUtils.isEmpty(masterDataDir)) {
            return Collections.singleton(AgentRole.EXECUTOR);
        }
        if (compatibilityProperties.isGp7()) {
            return getMasterOrStandbyRoleForForceRestore_v7(masterDataDir);
        }
        return getMasterOrStandbyRoleForForceRestore_v6(masterDataDir);
    }

    private Set<AgentRole> getMasterOrStandbyRoleForForceRestore_v6(String masterDataDir) throws Exception {
        Path recoveryConfPath = Paths.get(masterDataDir + "/recovery.conf");
        if (Files.exists(recoveryConfPath)) {
            try (Stream<String> lines = Files.lines(recoveryConfPath)) {
                // This is a plain substring test with exactly this spacing and quoting, so
                // standby_mode='on' written without spaces is not recognised as standby. The
                // try-with-resources block closes the file stream.
                if (lines.anyMatch(line -> line.contains("standby_mode = 'on'"))) {
                    return Set.of(AgentRole.STANDBY, AgentRole.EXECUTOR);
                } else {
                    return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
                }
            }
        } else {
            return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
        }
    }

    private Set<AgentRole> getMasterOrStandbyRoleForForceRestore_v7(String masterDataDir) {
        // Only the presence of standby.signal is checked; its contents are never read.
        if (Files.exists(Paths.get(masterDataDir + "/standby.signal"))) {
            return Set.of(AgentRole.STANDBY, AgentRole.EXECUTOR);
        } else {
            return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
        }
    }

}
