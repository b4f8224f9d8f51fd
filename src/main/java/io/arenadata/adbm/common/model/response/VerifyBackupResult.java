package io.arenadata.adbm.common.model.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * pgbackrest verify's report of one backup set: its status (valid, invalid...) and how many of its
 * files were checked, valid, missing or bad.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyBackupResult {
    private int segmentId;
    private String backupName;
    private String status;
    private long totalFilesChecked;
    private long totalValidFiles;
    private long missing;
    private long checksumInvalid;
    private long sizeInvalid;
    private long other;
}
