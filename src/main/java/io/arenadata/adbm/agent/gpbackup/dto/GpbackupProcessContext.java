/*
 * Immutable input for the process executor: the operation ID, the logical backup command type, and
 * the shell command.
 */
package io.arenadata.adbm.agent.gpbackup.dto;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;

import lombok.Data;

@Data
public class GpbackupProcessContext {
    private final String operationId;
    private final LogicalBackupCommandType commandType;
    private final String command;
}
