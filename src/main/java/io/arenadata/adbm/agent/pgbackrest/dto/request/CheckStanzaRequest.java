/*
 * Request to check one stanza that carries only the common request fields, so its class alone sets
 * it apart; Lombok's canEqual keeps it unequal to other request classes with the same field
 * values.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CheckStanzaRequest extends PgBackRestRequest {

    public CheckStanzaRequest(String operationId, String operation, PgBackRestConfig config, StanzaParam stanzaParam) {
        super(operationId, operation, config, stanzaParam);
    }
}
