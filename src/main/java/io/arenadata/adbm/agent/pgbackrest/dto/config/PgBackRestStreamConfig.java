/*
 * Config choice that points a pgbackrest command at the config file of one stream, identified by
 * streamId, and reports its kind as STREAM.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class PgBackRestStreamConfig extends PgBackRestConfig {
    private final int streamId;

    @Override
    public PgBackRestConfigType getType() {
        return PgBackRestConfigType.STREAM;
    }
}
