/*
 * Declares two getters that each return a set of agent roles.
 */
package io.arenadata.adbm.agent.service.role;

import io.arenadata.adbm.common.model.role.AgentRole;

import java.util.Set;

public interface HostRoleDetectionService {

    Set<AgentRole> getRoles();

    Set<AgentRole> getRolesBeforeForceRestore();
}
