/*
 * Request to verify a backup of one stanza, naming the backup set to check next to the common
 * fields; set is stored as given, with no null check.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class VerifyBackupRequest extends PgBackRestRequest {
    private final String set;

    public VerifyBackupRequest(String operationId, String operation, PgBackRestConfig config, StanzaParam stanzaParam,
              String set) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
    }
}
