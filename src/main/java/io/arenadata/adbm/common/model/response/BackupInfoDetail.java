package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One backup of a stanza as pgbackrest info reports it. Times are epoch milliseconds, sizes bytes;
 * size is the database size and repositorySize what the backup adds to the repository.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupInfoDetail {
    private String backupName;
    private String stanza;
    private int segmentId;
    private String type;
    private String prior;
    private long startTime;
    private long stopTime;
    private long size;
    private long repositorySize;
    private String walStart;
    private String walStop;
    private String lsnStart;
    private String lsnStop;
    private int backupConfigId;
    private String repoHash;
}
