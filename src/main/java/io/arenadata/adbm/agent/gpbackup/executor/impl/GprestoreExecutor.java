/*
 * Builds the gprestore shell command for a GprestoreRequest and packages it as a
 * GpbackupProcessContext for the process executor held by the base class. validate requires a
 * backup name, which is passed as the timestamp option. createCommand maps each request field to a
 * named option and appends an exit-code echo, and getCommandType marks the context as GPRESTORE.
 * It follows the same pattern as the backup executor but adds restore-specific options such as the
 * redirect and truncate settings.
 */
package io.arenadata.adbm.agent.gpbackup.executor.impl;

import io.arenadata.adbm.agent.gpbackup.command.LogicalBackupCommandBuilder;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.request.GprestoreRequest;
import io.arenadata.adbm.agent.gpbackup.executor.AbstractLogicalBackupRequestExecutor;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Service;

@Service
public class GprestoreExecutor extends AbstractLogicalBackupRequestExecutor<GprestoreRequest> {

    public GprestoreExecutor(GpbackupProcessExecutor processExecutor) {
        super(processExecutor);
    }

    @Override
    protected void validate(GprestoreRequest request) {
        // The message names the timestamp option rather than the field. A null or empty backup
        // name makes Validate.notEmpty throw IllegalArgumentException reading "Request attribute
        // timestamp must not be empty".
        Validate.notEmpty(request.getBackupName(), String.format("Request attribute %s must not be empty", "timestamp"));
    }

    @Override
    protected GpbackupProcessContext createCommand(GprestoreRequest request) {
        // The backup name from the request becomes the timestamp argument. The remaining calls
        // pass each request value under its option name, leaving the rendering of absent values
        // and flags to LogicalBackupCommandBuilder.
        String command = new LogicalBackupCommandBuilder("gprestore")
                .addArgument("timestamp", request.getBackupName())
                .addArgument("backup-dir", request.getRepoPath())
                .addArgument("copy-queue-size", request.getCopyQueueSize())
                .addArgument("create-db", request.getIsCreateDb())
                .addArgument("exclude-schema", request.getExcludeSchema())
                .addArgument("exclude-table", request.getExcludeTable())
                .addArgument("exclude-schema-file", request.getExcludeSchemaFile())
                .addArgument("exclude-table-file", request.getExcludeTableFile())
                .addArgument("include-schema", request.getIncludeSchema())
                .addArgument("include-table", request.getIncludeTable())
                .addArgument("include-schema-file", request.getIncludeSchemaFile())
                .addArgument("include-table-file", request.getIncludeTableFile())
                .addArgument("truncate-table", request.getIsTruncateTable())
                .addArgument("redirect-schema", request.getRedirectSchema())
                .addArgument("resize-cluster", request.getIsResizeCluster())
                .addArgument("data-only", request.getIsDataOnly())
                .addArgument("metadata-only", request.getIsMetadataOnly())
                .addArgument("incremental", request.getIsIncremental())
                .addArgument("jobs", request.getJobs())
                .addArgument("on-error-continue", request.getIsOnErrorContinue())
                .addArgument("plugin-config", request.getPluginConfig())
                .addArgument("redirect-db", request.getRedirectDb())
                .addArgument("with-globals", request.getIsWithGlobals())
                .addArgument("with-stats", request.getIsWithStats())
                .addArgument("run-analyze", request.getIsRunAnalyze())
                .addArgument("quiet", request.getIsQuiet())
                .addArgument("verbose ", request.getIsVerbose())
                .addPostfix(" ; echo logicalBackupCommandExitCode=$?")
                .build();
        // Uses the same context shape as a backup: the operation id, the GPRESTORE type and the
        // full command string, which ends with the echo of $? printed as
        // logicalBackupCommandExitCode.
        return new GpbackupProcessContext(request.getOperationId(), getCommandType(), command);
    }

    @Override
    public LogicalBackupCommandType getCommandType() {
        return LogicalBackupCommandType.GPRESTORE;
    }
}
