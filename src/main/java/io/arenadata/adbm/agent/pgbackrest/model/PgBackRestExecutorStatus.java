package io.arenadata.adbm.agent.pgbackrest.model;

/**
 * OK when the pgbackrest command exited with 0.
 */
public enum PgBackRestExecutorStatus {
    OK,
    ERROR
}
