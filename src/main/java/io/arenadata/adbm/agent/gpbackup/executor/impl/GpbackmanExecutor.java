/*
 * Deletes a backup set by running gpbackman backup-delete through the shared executor template.
 * Validation requires a backup name, and the built command ends with an echo that prints the exit
 * status as a marker line. The command type is GPBACKMAN.
 */
package io.arenadata.adbm.agent.gpbackup.executor.impl;

import io.arenadata.adbm.agent.gpbackup.command.LogicalBackupCommandBuilder;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackmanDeleteRequest;
import io.arenadata.adbm.agent.gpbackup.executor.AbstractLogicalBackupRequestExecutor;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Service;

/**
 * Deletes one backup set, named by its timestamp, from the local directory or the plugin storage
 * it was written to.
 */
@Service
public class GpbackmanExecutor extends AbstractLogicalBackupRequestExecutor<GpbackmanDeleteRequest> {

    public GpbackmanExecutor(GpbackupProcessExecutor processExecutor) {
        super(processExecutor);
    }

    @Override
    protected void validate(GpbackmanDeleteRequest request) {
        // Only the backup name is checked. Validate.notEmpty throws IllegalArgumentException on
        // null or empty, and the message calls the value timestamp, the option it fills.
        Validate.notEmpty(request.getBackupName(), String.format("Request attribute %s must not be empty", "timestamp"));
    }

    @Override
    protected GpbackupProcessContext createCommand(GpbackmanDeleteRequest request) {
        // Blank repo path or plugin config are left out. For example, name b1 with repo /r gives
        // gpbackman backup-delete --timestamp b1 --backup-dir /r with shell-quoted values, then ";
        // echo logicalBackupCommandExitCode=$?". The echo runs whatever gpbackman returns and
        // prints its exit status.
        String command = new LogicalBackupCommandBuilder("gpbackman backup-delete")
                .addArgument("timestamp", request.getBackupName())
                .addArgument("backup-dir", request.getRepoPath())
                .addArgument("plugin-config", request.getPluginConfig())
                .addPostfix(" ; echo logicalBackupCommandExitCode=$?")
                .build();
        // getCommandType tags the context as GPBACKMAN.
        return new GpbackupProcessContext(request.getOperationId(), getCommandType(), command);
    }

    @Override
    public LogicalBackupCommandType getCommandType() {
        return LogicalBackupCommandType.GPBACKMAN;
    }
}
