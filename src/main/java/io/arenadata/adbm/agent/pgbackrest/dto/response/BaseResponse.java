package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of pgbackrest commands for one stanza: the status, the error when it failed and the
 * command lines that were run.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class BaseResponse {
    private final StanzaParam stanzaParam;
    private final PgBackRestExecutorStatus status;
    private final PgBackRestError error;
    private final List<String> commands;

    public BaseResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, PgBackRestError error, String command) {
        this(stanzaParam, status, error, command == null ? List.of() : List.of(command));
    }

    public BaseResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, List<String> commands) {
        this(stanzaParam, status, null, commands);
    }
}
