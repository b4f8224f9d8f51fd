package io.arenadata.adbm.agent.gpbackup.dto.request;

import lombok.Builder;
import lombok.Getter;

/**
 * The backup set to delete: its timestamp and the storage it was written to.
 */
@Getter
@Builder
public class GpbackmanDeleteRequest {
    private final String operationId;
    private final String backupName;
    private final String repoPath;
    private final String pluginConfig;
}
