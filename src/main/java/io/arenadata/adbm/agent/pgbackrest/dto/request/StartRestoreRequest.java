/*
 * Immutable request that carries every option of a restore run on top of the operation id,
 * operation, config and stanza held by PgBackRestRequest. The constructor stores each value as
 * given, and the getters return the same values. Nothing here checks ranges or fills in defaults,
 * so the code that reads the request decides what a null set, a null target or a zero process
 * count means.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Lombok builds equals, hashCode and toString from these fields plus the superclass's, so two
 * requests are equal only when the inherited fields match as well.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StartRestoreRequest extends PgBackRestRequest {

    private final String set;

    private final String target;

    private final int postgresTimeLineId;

    /**
     * Both database sets are kept as the very instances passed in, so a caller that later changes
     * its set also changes what getDatabases and getExcludedDatabases return.
     */
    private final Set<String> databases;

    private final Set<String> excludedDatabases;

    private final boolean isDelta;

    private final boolean isForce;

    /**
     * Stored without any bound check, so zero or negative counts pass through unchanged.
     */
    private final int processCount;

    private final boolean isMirror;

    private final boolean isParallelMirrorRestore;

    private final boolean isStreamingRestorePoints;
    private final String tableFilter;
    private final String tablespaceDirectory;

    public StartRestoreRequest(@NonNull String operationId, @NonNull String operation, @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam, String set, String target, int postgresTimeLineId,
                               Set<String> databases, Set<String> excludedDatabases, boolean isDelta, boolean isForce,
                               int processCount, boolean isMirror, boolean isParallelMirrorRestore,
                               boolean isStreamingRestorePoints, String tableFilter, String tablespaceDirectory) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
        this.target = target;
        this.postgresTimeLineId = postgresTimeLineId;
        this.databases = databases;
        this.excludedDatabases = excludedDatabases;
        this.isDelta = isDelta;
        this.isForce = isForce;
        this.processCount = processCount;
        this.isMirror = isMirror;
        this.isParallelMirrorRestore = isParallelMirrorRestore;
        this.isStreamingRestorePoints = isStreamingRestorePoints;
        this.tableFilter = tableFilter;
        this.tablespaceDirectory = tablespaceDirectory;
    }

    public String getSet() {
        return set;
    }

    public String getTarget() {
        return target;
    }

    public int getPostgresTimeLineId() {
        return postgresTimeLineId;
    }

    public Set<String> getDatabases() {
        return databases;
    }

    public Set<String> getExcludedDatabases() {
        return excludedDatabases;
    }

    public boolean isDelta() {
        return isDelta;
    }

    public boolean isForce() {
        return isForce;
    }

    public int getProcessCount() {
        return processCount;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isParallelMirrorRestore() {
        return isParallelMirrorRestore;
    }

    public boolean isStreamingRestorePoints() {
        return isStreamingRestorePoints;
    }

    public String getTableFilter() {
        return tableFilter;
    }

    public String getTablespaceDirectory() {
        return tablespaceDirectory;
    }
}
