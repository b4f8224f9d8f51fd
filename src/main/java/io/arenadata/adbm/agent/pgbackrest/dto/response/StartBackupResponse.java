/*
 * Outcome of starting a backup for one stanza, adding the backup label to the common response
 * fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class StartBackupResponse extends BaseResponse {
    private final String backupLabel;

    /**
     * Unlike most response constructors, this one takes the label before status; the command line
     * is wrapped into a list.
     */
    public StartBackupResponse(StanzaParam stanzaParam, String backupLabel, PgBackRestExecutorStatus status,
                               PgBackRestError error, String command) {
        super(stanzaParam, status, error, command);
        this.backupLabel = backupLabel;
    }
}
