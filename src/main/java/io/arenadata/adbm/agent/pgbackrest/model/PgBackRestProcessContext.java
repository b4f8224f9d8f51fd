/*
 * Carries one pgbackrest request through the executor: operation id, command type, stanza and the
 * full command line; Lombok @Data supplies getters, equals, hashCode and toString.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Data;

@Data
public class PgBackRestProcessContext {

    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final String command;

    public PgBackRestProcessContext(String operationId, PgBackRestCommandType commandType, String stanza, String command) {
        this.commandType = commandType;
        this.stanza = stanza;
        this.command = command;
        this.operationId = operationId;
    }

}
