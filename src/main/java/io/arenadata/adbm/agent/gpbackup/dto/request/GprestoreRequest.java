/*
 * Immutable option set for one gprestore run, built through Lombok's builder; any field the
 * builder leaves unset stays null.
 */
package io.arenadata.adbm.agent.gpbackup.dto.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * The options of one gprestore run; null means not given.
 */
@Getter
@Builder
public class GprestoreRequest {
    private final String operationId;
    private final String backupName;
    private final String repoPath;
    /**
     * Integer rather than int, so an unset queue size stays null; LogicalBackupCommandBuilder also
     * leaves out 0.
     */
    private final Integer copyQueueSize;
    private final Boolean isCreateDb;
    /**
     * A list, so several schemas can be excluded; the collection overload of
     * LogicalBackupCommandBuilder gives one option per element.
     */
    private final List<String> excludeSchema;
    private final List<String> excludeTable;
    private final String excludeSchemaFile;
    private final String excludeTableFile;
    private final List<String> includeSchema;
    private final List<String> includeTable;
    private final String includeSchemaFile;
    private final String includeTableFile;
    private final Boolean isTruncateTable;
    private final String redirectSchema;
    private final Boolean isResizeCluster;
    private final Boolean isDataOnly;
    private final Boolean isMetadataOnly;
    private final Boolean isIncremental;
    private final Integer jobs;
    private final Boolean isOnErrorContinue;
    private final String pluginConfig;
    private final String redirectDb;
    private final Boolean isWithGlobals;
    private final Boolean isWithStats;
    private final Boolean isRunAnalyze;
    private final Boolean isQuiet;
    private final Boolean isVerbose;
}
