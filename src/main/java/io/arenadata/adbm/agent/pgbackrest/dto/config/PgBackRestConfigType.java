package io.arenadata.adbm.agent.pgbackrest.dto.config;

/**
 * Which config file a command reads: one of a backup config, or the one of a stream.
 */
public enum PgBackRestConfigType {
    BACKUP,
    STREAM
}
