/*
 * Immutable record that ties an operation and command type to the files for a run's output and
 * error text.
 */
package io.arenadata.adbm.agent.gpbackup.dto;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;

import java.io.File;

import lombok.Data;

@Data
public class GpbackupProcessFileInfo {
    private final String operationId;
    private final LogicalBackupCommandType commandType;
    private final File outputFile;
    private final File errorFile;
}
