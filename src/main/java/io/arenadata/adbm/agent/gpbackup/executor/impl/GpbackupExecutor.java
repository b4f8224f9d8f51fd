/*
 * Turns a GpbackupRequest into a gpbackup shell command line and wraps it in a
 * GpbackupProcessContext, using the process executor passed to the base class. validate rejects
 * requests that have no database name. createCommand maps each request field to a named
 * command-line option and appends an exit-code echo. getCommandType tags the context as GPBACKUP.
 */
package io.arenadata.adbm.agent.gpbackup.executor.impl;

import io.arenadata.adbm.agent.gpbackup.command.LogicalBackupCommandBuilder;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackupRequest;
import io.arenadata.adbm.agent.gpbackup.executor.AbstractLogicalBackupRequestExecutor;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GpbackupExecutor extends AbstractLogicalBackupRequestExecutor<GpbackupRequest> {

    private static final Logger log = LoggerFactory.getLogger(GpbackupExecutor.class);

    public GpbackupExecutor(GpbackupProcessExecutor processExecutor) {
        super(processExecutor);
    }

    @Override
    protected void validate(GpbackupRequest request) {
        // Validate.notEmpty throws IllegalArgumentException with this message when the name is
        // null or empty. For example, a request with dbName "" fails here with "Request attribute
        // dbname must not be empty".
        Validate.notEmpty(request.getDbName(), String.format("Request attribute %s must not be empty", "dbname"));
    }

    @Override
    protected GpbackupProcessContext createCommand(GpbackupRequest request) {
        // Each addArgument call pairs an option name with a request value, and
        // LogicalBackupCommandBuilder decides how null values and boolean flags are rendered. The
        // name strings go to the builder exactly as written, so editing one changes the command
        // that is built.
        String command = new LogicalBackupCommandBuilder("gpbackup")
            .addArgument("dbname", request.getDbName())
            .addArgument("backup-dir", request.getRepoPath())
            .addArgument("data-only", request.getIsDataOnly())
            .addArgument("debug", request.getIsDebug())
            .addArgument("compression-level", request.getCompressionLevel())
            .addArgument("compression-type", request.getCompressionType())
            .addArgument("copy-queue-size", request.getCopyQueueSize())
            .addArgument("exclude-schema", request.getExcludeSchema())
            .addArgument("exclude-table", request.getExcludeTable())
            .addArgument("exclude-schema-file", request.getExcludeSchemaFile())
            .addArgument("exclude-table-file", request.getExcludeTableFile())
            .addArgument("include-schema", request.getIncludeSchema())
            .addArgument("include-table", request.getIncludeTable())
            .addArgument("include-schema-file", request.getIncludeSchemaFile())
            .addArgument("include-table-file", request.getIncludeTableFile())
            .addArgument("incremental", request.getIsIncremental())
            .addArgument("jobs", request.getJobs())
            .addArgument("leaf-partition-data", request.getIsLeafPartitionData())
            .addArgument("metadata-only", request.getIsMetadataOnly())
            .addArgument("no-compression", request.getIsNoCompression())
            .addArgument("no-inherits", request.getIsNoInherits())
            .addArgument("no-history", request.getIsNoHistory())
            .addArgument("plugin-config", request.getPluginConfig())
            .addArgument("single-data-file", request.getIsSingleDataFile())
            .addArgument("with-stats", request.getIsWithStats())
            .addArgument("without-globals", request.getIsWithoutGlobals())
            .addArgument("verbose", request.getIsVerbose())
            .addPostfix(" ; echo logicalBackupCommandExitCode=$?")
            .build();
        // Carries the request's operation id and the GPBACKUP type alongside the built command
        // string.
        return new GpbackupProcessContext(request.getOperationId(), getCommandType(), command);
    }

    @Override
    public LogicalBackupCommandType getCommandType() {
        return LogicalBackupCommandType.GPBACKUP;
    }
}
