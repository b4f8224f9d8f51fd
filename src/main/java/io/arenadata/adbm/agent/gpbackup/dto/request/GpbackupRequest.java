/*
 * Immutable option set for one gpbackup run, built through Lombok's builder; any field the builder
 * leaves unset stays null.
 */
package io.arenadata.adbm.agent.gpbackup.dto.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * The options of one gpbackup run; null means not given.
 */
@Getter
@Builder
public class GpbackupRequest {
    private final String operationId;
    private final String dbName;
    private final String repoPath;
    private final Boolean isDataOnly;
    private final Boolean isDebug;
    /**
     * Integer rather than int, so an unset value stays null; LogicalBackupCommandBuilder also
     * leaves out a value of 0.
     */
    private final Integer compressionLevel;
    private final String compressionType;
    private final Integer copyQueueSize;
    /**
     * A list, so one request can name several schemas; the collection overload of
     * LogicalBackupCommandBuilder repeats the option once for each element.
     */
    private final List<String> excludeSchema;
    private final List<String> excludeTable;
    private final String excludeSchemaFile;
    private final String excludeTableFile;
    private final List<String> includeSchema;
    private final List<String> includeTable;
    private final String includeSchemaFile;
    private final String includeTableFile;
    private final Boolean isIncremental;
    private final Integer jobs;
    private final Boolean isLeafPartitionData;
    private final Boolean isMetadataOnly;
    private final Boolean isNoCompression;
    private final Boolean isNoInherits;
    private final Boolean isNoHistory;
    private final String pluginConfig;
    private final Boolean isSingleDataFile;
    private final Boolean isWithStats;
    private final Boolean isWithoutGlobals;
    private final Boolean isVerbose;
}
