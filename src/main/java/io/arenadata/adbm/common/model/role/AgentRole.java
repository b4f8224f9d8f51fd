/*
 * Roles an agent host can hold; a host may hold several at once.
 */
package io.arenadata.adbm.common.model.role;

public enum AgentRole {
    DISPATCHER,
    STANDBY,
    EXECUTOR,
    ORPHAN
}
