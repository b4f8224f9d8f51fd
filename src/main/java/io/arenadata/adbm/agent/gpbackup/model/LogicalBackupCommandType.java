package io.arenadata.adbm.agent.gpbackup.model;

/**
 * The programs of the logical backup jobs; the command is also the start of the process pattern
 * that finds a running job again after a restart.
 */
public enum LogicalBackupCommandType {
    GPBACKUP("gpbackup"),
    GPRESTORE("gprestore"),
    GPBACKMAN("gpbackman");

    private final String command;

    LogicalBackupCommandType(final String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
