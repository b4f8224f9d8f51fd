/*
 * Maps the text of pg_controldata's cluster-state line to a constant and groups the states that
 * mark a master or a standby. Each constant keeps its printed text in value, and getByValue
 * searches the constants for an exact match.
 */
package io.arenadata.adbm.agent.service.common.model;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * "Database cluster state" as pg_controldata prints it.
 */
@Getter
@RequiredArgsConstructor
public enum DatabaseClusterState {
    STARTING_UP("starting up"),
    SHUT_DOWN("shut down"),
    SHUT_DOWN_IN_RECOVERY("shut down in recovery"),
    SHUTTING_DOWN("shutting down"),
    IN_CRASH_RECOVERY("in crash recovery"),
    IN_ARCHIVE_RECOVERY("in archive recovery"),
    IN_PRODUCTION("in production");

    /**
     * A master reads as in production or cleanly shut down. Starting up, shutting down and crash
     * recovery fall in neither set.
     */
    public static final Set<DatabaseClusterState> MASTER_STATES = Set.of(IN_PRODUCTION, SHUT_DOWN);
    /**
     * A standby is in archive recovery, or was shut down while still in recovery.
     */
    public static final Set<DatabaseClusterState> STANDBY_STATES = Set.of(IN_ARCHIVE_RECOVERY, SHUT_DOWN_IN_RECOVERY);

    private final String value;

    public static Optional<DatabaseClusterState> getByValue(String value) {
        // Matching is exact and case-sensitive, so text with extra spaces or an unknown state
        // gives Optional.empty().
        return Arrays.stream(values()).filter(state -> state.value.equals(value)).findFirst();
    }
}
