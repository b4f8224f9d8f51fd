/*
 * In-memory registry of running pgbackrest processes in a ConcurrentHashMap keyed by
 * ProcessUtil.getProcessKey, so threads can add, look up and remove processes at the same time.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class PgBackRestProcessProviderImpl implements PgBackRestProcessProvider {
    private final Map<String, PgBackRestProcess> processes = new ConcurrentHashMap<>();

    @Override
    public void add(PgBackRestProcess process) {
        // A second process with the same key replaces the first.
        processes.put(ProcessUtil.getProcessKey(process), process);
    }

    @Override
    public Optional<PgBackRestProcess> get(String key) {
        return Optional.ofNullable(processes.get(key));
    }

    @Override
    public void remove(PgBackRestProcess process) {
        if (process != null) {
            // The two-argument remove deletes the entry only if the key still maps to this same
            // instance, so removing a stale process cannot drop a newer one stored under its key.
            processes.remove(ProcessUtil.getProcessKey(process), process);
        }
    }

    @Override
    public Collection<PgBackRestProcess> getAll() {
        // Returns a copy, so callers can iterate while the map changes.
        return new ArrayList<>(processes.values());
    }
}
