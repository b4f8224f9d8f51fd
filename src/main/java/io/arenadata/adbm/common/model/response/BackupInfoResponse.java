package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The backups a host holds in the repository, one detail per backup of each of its stanzas.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupInfoResponse {
    private String hostName;
    private List<BackupInfoDetail> backupInfoDetails;
}
