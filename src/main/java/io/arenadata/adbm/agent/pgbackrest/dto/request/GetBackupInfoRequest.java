/*
 * Request for pgbackrest info in one of two shapes, chosen by the constructor that builds it; the
 * fields a shape leaves unused are fixed to null or false.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Info of one stanza, optionally of one backup set, or the progress of every stanza of the config.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GetBackupInfoRequest extends PgBackRestRequest {
    private final String stanzaPrefix;
    private final String set;
    private final boolean progressOnly;

    /**
     * Per-stanza form: stanzaParam names the stanza and set may narrow the info to one backup set;
     * progressOnly is always false here.
     */
    public GetBackupInfoRequest(String operationId, String operation, PgBackRestConfig config, StanzaParam stanzaParam,
                                String stanzaPrefix, String set) {
        super(operationId, operation, config, stanzaParam);
        this.stanzaPrefix = stanzaPrefix;
        this.set = set;
        this.progressOnly = false;
    }

    /**
     * Form over all stanzas of the config: stanzaParam and set are null, and progressOnly asks for
     * progress alone instead of full info.
     */
    public GetBackupInfoRequest(String operationId, String operation, PgBackRestConfig config, String stanzaPrefix,
                                boolean progressOnly) {
        super(operationId, operation, config, null);
        this.stanzaPrefix = stanzaPrefix;
        this.set = null;
        this.progressOnly = progressOnly;
    }
}
