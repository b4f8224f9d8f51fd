/*
 * Each public method copies request fields into a builder for the matching executor and runs that
 * executor inside futureExecutor.tryExecuteBlocking. buildResponse then turns the executor's
 * result into a gRPC response. The operationId from the headers goes into every executor request.
 * Only backup reads the backup name from the tool's output; restore and delete echo the name from
 * the request. A future that fails before any result exists, such as from an executor exception,
 * skips buildResponse and stays failed.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupExecutorResponse;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackmanDeleteRequest;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.request.GprestoreRequest;
import io.arenadata.adbm.agent.gpbackup.executor.impl.GpbackmanExecutor;
import io.arenadata.adbm.agent.gpbackup.executor.impl.GpbackupExecutor;
import io.arenadata.adbm.agent.gpbackup.executor.impl.GprestoreExecutor;
import io.arenadata.adbm.agent.service.operation.LogicalBackupService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Runs gpbackup, gprestore and the backup deletion on this host and answers with the backup name
 * (the gpbackup timestamp) and the command that ran; a non-zero exit gives a failed response with
 * the tool's error output.
 */
@Service
@RequiredArgsConstructor
public class LogicalBackupServiceImpl implements LogicalBackupService {
    /**
     * Captures the 14 digits that follow "Backup Timestamp = " in gpbackup output; that number
     * serves as the backup name.
     */
    private static final Pattern BACKUP_TIMESTAMP = Pattern.compile("Backup Timestamp = (\\d{14})");

    /**
     * Runs each blocking tool call; the three fields after it hold one executor per tool.
     */
    private final FutureExecutor futureExecutor;
    private final GpbackupExecutor gpbackupExecutor;
    private final GprestoreExecutor gprestoreExecutor;
    private final GpbackmanExecutor gpbackmanExecutor;

    @Override
    public Future<AdbmGrpcResponse> backup(LogicalBackupRequest request) {
        // Every field is copied one-to-one. List getters carry the repeated include and exclude
        // entries, and unset protobuf scalars arrive as their defaults: false, 0 or the empty
        // string.
        GpbackupRequest gpbackupRequest = GpbackupRequest.builder()
                .operationId(request.getHeaders().getOperationId())
                .dbName(request.getDbName())
                .repoPath(request.getRepoPath())
                .isDataOnly(request.getIsDataOnly())
                .isDebug(request.getIsDebug())
                .compressionLevel(request.getCompressionLevel())
                .compressionType(request.getCompressionType())
                .copyQueueSize(request.getCopyQueueSize())
                .excludeSchema(request.getExcludeSchemaList())
                .excludeTable(request.getExcludeTableList())
                .excludeSchemaFile(request.getExcludeSchemaFile())
                .excludeTableFile(request.getExcludeTableFile())
                .includeSchema(request.getIncludeSchemaList())
                .includeTable(request.getIncludeTableList())
                .includeSchemaFile(request.getIncludeSchemaFile())
                .includeTableFile(request.getIncludeTableFile())
                .isIncremental(request.getIsIncremental())
                .jobs(request.getJobs())
                .isLeafPartitionData(request.getIsLeafPartitionData())
                .isMetadataOnly(request.getIsMetadataOnly())
                .isNoCompression(request.getIsNoCompression())
                .isNoInherits(request.getIsNoInherits())
                .isNoHistory(request.getIsNoHistory())
                .pluginConfig(request.getPluginConfig())
                .isSingleDataFile(request.getIsSingleDataFile())
                .isWithStats(request.getIsWithStats())
                .isWithoutGlobals(request.getIsWithoutGlobals())
                .isVerbose(request.getIsVerbose())
                .build();
        // The timestamp is parsed even when the exit code is non-zero. A failed run may therefore
        // still report a backup name, or null if none was printed.
        return futureExecutor.tryExecuteBlocking(() -> gpbackupExecutor.execute(gpbackupRequest))
                .map(response -> buildResponse(request.getHeaders(), response, getBackupTimestamp(response.getOutMessage())));
    }

    @Override
    public Future<AdbmGrpcResponse> restore(LogicalRestoreRequest request) {
        // The same one-to-one copying as for backup, plus restore-only settings such as the
        // redirect, truncate and create-database switches.
        GprestoreRequest gprestoreRequest = GprestoreRequest.builder()
                .operationId(request.getHeaders().getOperationId())
                .backupName(request.getBackupName())
                .repoPath(request.getRepoPath())
                .copyQueueSize(request.getCopyQueueSize())
                .isCreateDb(request.getIsCreateDb())
                .excludeSchema(request.getExcludeSchemaList())
                .excludeTable(request.getExcludeTableList())
                .excludeSchemaFile(request.getExcludeSchemaFile())
                .excludeTableFile(request.getExcludeTableFile())
                .includeSchema(request.getIncludeSchemaList())
                .includeTable(request.getIncludeTableList())
                .includeSchemaFile(request.getIncludeSchemaFile())
                .includeTableFile(request.getIncludeTableFile())
                .isTruncateTable(request.getIsTruncateTable())
                .redirectSchema(request.getRedirectSchema())
                .isResizeCluster(request.getIsResizeCluster())
                .isDataOnly(request.getIsDataOnly())
                .isMetadataOnly(request.getIsMetadataOnly())
                .isIncremental(request.getIsIncremental())
                .jobs(request.getJobs())
                .isOnErrorContinue(request.getIsOnErrorContinue())
                .pluginConfig(request.getPluginConfig())
                .redirectDb(request.getRedirectDb())
                .isWithGlobals(request.getIsWithGlobals())
                .isWithStats(request.getIsWithStats())
                .isRunAnalyze(request.getIsRunAnalyze())
                .isQuiet(request.getIsQuiet())
                .isVerbose(request.getIsVerbose())
                .build();
        // The name comes from the request rather than from the output, so the reply repeats what
        // the caller asked for.
        return futureExecutor.tryExecuteBlocking(() -> gprestoreExecutor.execute(gprestoreRequest))
                .map(response -> buildResponse(request.getHeaders(), response, request.getBackupName()));
    }

    @Override
    public Future<AdbmGrpcResponse> delete(DeleteLogicalBackupRequest request) {
        GpbackmanDeleteRequest deleteRequest = GpbackmanDeleteRequest.builder()
                .operationId(request.getHeaders().getOperationId())
                .backupName(request.getBackupName())
                .repoPath(request.getRepoPath())
                .pluginConfig(request.getPluginConfig())
                .build();
        // Deletion likewise echoes the requested backup name.
        return futureExecutor.tryExecuteBlocking(() -> gpbackmanExecutor.execute(deleteRequest))
                .map(response -> buildResponse(request.getHeaders(), response, request.getBackupName()));
    }

    /**
     * find scans the whole text and takes the first match. No match gives null, which the body
     * then carries as a JSON null backupName.
     */
    private String getBackupTimestamp(String output) {
        Matcher matcher = BACKUP_TIMESTAMP.matcher(output);
        return matcher.find() ? matcher.group(1) : null;
    }

    private AdbmGrpcResponse buildResponse(Headers headers, LogicalBackupExecutorResponse response, String backupName) {
        // The body has the same shape for success and failure, for example {"backupName":"<14
        // digits>"}.
        String jsonBody = new JsonObject().put("backupName", backupName).encode();
        List<String> commands = List.of(response.getCommand());
        // Exit code 0 alone decides success. Any other code, negative ones included, gives a
        // failed response whose exception message is the tool's stderr text, with the command
        // still attached.
        if (response.getExitCode() == 0) {
            return HandleResponseUtil.buildSuccessGrpcResponse(headers, jsonBody, commands);
        }
        return HandleResponseUtil.buildFailedGrpcResponse(headers, jsonBody,
                new IllegalStateException(response.getErrMessage()), commands);
    }
}
