package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;

/**
 * Runs a pgbackrest command line and waits for its result.
 */
public interface PgBackRestProcessExecutor {

    PgBackRestProcessResult execute(PgBackRestProcessContext processContext);
}
