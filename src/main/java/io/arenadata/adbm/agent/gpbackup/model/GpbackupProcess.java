package io.arenadata.adbm.agent.gpbackup.model;

import java.io.File;
import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * A started (or found again) logical backup process with its stdout and stderr files. The process
 * handle is null when the OS process is gone.
 */
@Data
public class GpbackupProcess {
    private final String operationId;
    private final LogicalBackupCommandType commandType;
    private final ProcessHandle process;
    private final File outputFile;
    private final File errorFile;

    public Collection<String> getFileNames() {
        return List.of(outputFile.getName(), errorFile.getName());
    }
}
