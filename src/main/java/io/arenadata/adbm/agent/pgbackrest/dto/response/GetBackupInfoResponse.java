/*
 * Outcome of an info command, carrying a list of BackupInfo and the stanza prefix next to the
 * common response fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * stanzaPrefix lets the segment id be read from the stanza names of the info.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GetBackupInfoResponse extends BaseResponse {
    /**
     * Stored as given; equality compares this list element by element along with the base fields.
     */
    private final List<BackupInfo> backupInfo;
    private final String stanzaPrefix;

    public GetBackupInfoResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, List<BackupInfo> backupInfo,
                                 String stanzaPrefix, PgBackRestError error, String command) {
        // The single command line goes to BaseResponse, which turns a null into an empty list.
        super(stanzaParam, status, error, command);
        this.backupInfo = backupInfo;
        this.stanzaPrefix = stanzaPrefix;
    }
}
