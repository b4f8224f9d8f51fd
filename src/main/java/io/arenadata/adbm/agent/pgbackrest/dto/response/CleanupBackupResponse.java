/*
 * Outcome of a cleanup for one stanza; unlike the other command responses, it can record either
 * one command line or several.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * message is what the command wrote to stdout.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CleanupBackupResponse extends BaseResponse {
    private final String message;

    /**
     * One command line: a null command is stored as an empty list, and a non-null one as a
     * one-element list.
     */
    public CleanupBackupResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message,
                                 PgBackRestError error, String command) {
        super(stanzaParam, status, error, command);
        this.message = message;
    }

    /**
     * Several command lines, handed to BaseResponse as the given list, which is then what
     * getCommands returns.
     */
    public CleanupBackupResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message,
                                 PgBackRestError error, List<String> commands) {
        super(stanzaParam, status, error, commands);
        this.message = message;
    }
}
