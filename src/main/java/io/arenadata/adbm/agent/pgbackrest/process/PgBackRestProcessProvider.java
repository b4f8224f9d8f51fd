package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;

import java.util.Collection;
import java.util.Optional;

/**
 * The pgbackrest processes running now, by the key of ProcessUtil.
 */
public interface PgBackRestProcessProvider {

    void add(PgBackRestProcess process);

    Optional<PgBackRestProcess> get(String key);

    void remove(PgBackRestProcess process);

    Collection<PgBackRestProcess> getAll();
}
