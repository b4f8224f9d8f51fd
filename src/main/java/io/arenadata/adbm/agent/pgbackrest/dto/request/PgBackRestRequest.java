package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * What every pgbackrest command request carries. stanzaParam is null for commands over all the
 * stanzas of the config.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public abstract class PgBackRestRequest {
    private final String operationId;
    private final String operation;
    private final PgBackRestConfig config;
    private final StanzaParam stanzaParam;
}
