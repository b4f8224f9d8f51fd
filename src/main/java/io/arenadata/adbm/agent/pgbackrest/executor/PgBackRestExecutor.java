/*
 * Contract for running a pgbackrest command from a request and returning its raw outcome.
 */
package io.arenadata.adbm.agent.pgbackrest.executor;

import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestExecutorResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;

/**
 * Runs one kind of pgbackrest command.
 */
public interface PgBackRestExecutor {

    /**
     * Names the single command type this implementation handles.
     */
    PgBackRestCommandType getCommandType();

    PgBackRestExecutorResponse execute(PgBackRestRequest request);
}
