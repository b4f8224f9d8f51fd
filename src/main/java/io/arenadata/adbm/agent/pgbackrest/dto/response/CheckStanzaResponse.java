/*
 * Outcome of a stanza check, adding the command's stdout to the common response fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * message is what the command wrote to stdout.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CheckStanzaResponse extends BaseResponse {
    private final String message;

    /**
     * The single command goes to BaseResponse, which stores it as a one-element list, or as an
     * empty list when it is null.
     */
    public CheckStanzaResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message,
                               PgBackRestError error, String command) {
        super(stanzaParam, status, error, command);
        this.message = message;
    }
}
