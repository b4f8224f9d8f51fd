/*
 * Outcome of verifying a backup of one stanza, carrying a VerifyBackupResult from the common model
 * in place of a raw stdout message.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.common.model.response.VerifyBackupResult;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class VerifyBackupResponse extends BaseResponse {
    private final VerifyBackupResult result;

    public VerifyBackupResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, VerifyBackupResult result,
                                PgBackRestError error, String command) {
        // BaseResponse stores a null command as an empty list and any other as a one-element list.
        super(stanzaParam, status, error, command);
        this.result = result;
    }
}
