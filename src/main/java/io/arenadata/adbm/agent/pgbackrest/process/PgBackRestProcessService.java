/*
 * Lifecycle of pgbackrest processes: a process starts from a context, callers can poll whether it
 * has finished and then read its result, and its files are removed by a separate call.
 */
package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;

import java.io.IOException;
import java.util.Collection;

/**
 * Starts pgbackrest processes, finds them again after a restart, reads their results and kills
 * them.
 */
public interface PgBackRestProcessService {

    PgBackRestProcess start(PgBackRestProcessContext processContext) throws IOException;

    Collection<PgBackRestProcess> getAll();

    boolean isProcessFinished(PgBackRestProcess process);

    PgBackRestProcessResult getProcessResult(PgBackRestProcess process);

    void removeProcessesFiles(PgBackRestProcess process);

    /**
     * Declared to throw any Exception, so callers must handle checked failures of the kill.
     */
    String killProcess(PgBackRestProcess process) throws Exception;
}
