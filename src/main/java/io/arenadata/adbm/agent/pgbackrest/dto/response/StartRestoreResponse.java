/*
 * Outcome of a restore for one stanza: the backup set and target, restore's stdout, the set of
 * databases and whether it ran for a mirror.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * message is what restore wrote to stdout.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class StartRestoreResponse extends BaseResponse {
    private final String set;
    private final String target;
    private final String message;
    private final Set<String> databases;
    private final boolean mirror;

    /**
     * set, target, message and command are all Strings, passed in that order, so a swap still
     * compiles; databases is stored as given.
     */
    public StartRestoreResponse(StanzaParam stanzaParam, String set, String target, PgBackRestExecutorStatus status,
                                String message, Set<String> databases, PgBackRestError error, String command,
                                boolean mirror) {
        super(stanzaParam, status, error, command);
        this.set = set;
        this.target = target;
        this.message = message;
        this.databases = databases;
        this.mirror = mirror;
    }
}
