/*
 * Request to start a backup of one stanza, adding the backup type and two option flags to the
 * common fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestBackupType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class StartBackupRequest extends PgBackRestRequest {
    /**
     * The getType value of this enum is the pgbackrest --type string; for example, INCREMENTAL
     * gives incr.
     */
    private final PgBackRestBackupType backupType;
    /**
     * resume and delta are plain flags, and nothing in this class checks them against the backup
     * type.
     */
    private final boolean resume;
    private final boolean delta;

    public StartBackupRequest(String operationId, String operation, PgBackRestConfig config, StanzaParam stanzaParam,
                              PgBackRestBackupType backupType, boolean resume, boolean delta) {
        super(operationId, operation, config, stanzaParam);
        this.backupType = backupType;
        this.resume = resume;
        this.delta = delta;
    }
}
