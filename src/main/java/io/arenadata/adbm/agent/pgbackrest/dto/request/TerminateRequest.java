/*
 * Request to terminate the pgbackrest work of one stanza, adding a force flag to the common
 * fields.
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
public class TerminateRequest extends PgBackRestRequest {
    /**
     * Takes part in equals and hashCode, so two requests that differ only in force are not equal.
     */
    private final boolean force;

    public TerminateRequest(String operationId, String operation, PgBackRestConfig config, StanzaParam stanzaParam,
                            boolean force) {
        super(operationId, operation, config, stanzaParam);
        this.force = force;
    }
}
