package io.arenadata.adbm.agent.pgbackrest.dto.config;

/**
 * Names the config file a pgbackrest command runs with.
 */
public abstract class PgBackRestConfig {

    public abstract PgBackRestConfigType getType();
}
