/*
 * A BACKUP-type pgbackrest config holding a timeline id, a backup config id, a repo hash, and temp
 * and draft flags, all final. Equality and hashing use only these fields, not the parent's.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class PgBackRestBackupConfig extends PgBackRestConfig {
    private final int timelineId;
    private final int backupConfigId;
    private final String repoHash;
    private final boolean temp;
    private final boolean draft;

    public PgBackRestBackupConfig(int timelineId, int backupConfigId, String repoHash, boolean temp) {
        // Delegates with draft set to false.
        this(timelineId, backupConfigId, repoHash, temp, false);
    }

    @Override
    public PgBackRestConfigType getType() {
        return PgBackRestConfigType.BACKUP;
    }
}
