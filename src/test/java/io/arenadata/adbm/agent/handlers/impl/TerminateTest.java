package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.BackupType;
import ADBM.agent.Stanza;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.pgbackrest.process.impl.PgBackRestProcessExecutorImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A backup without start-fast waits for a checkpoint, which the checkpointer spreads over the pages a
 * table update made dirty just before: the backup runs long enough to be watched and stopped.
 */
class TerminateTest extends PgBackRestTestBase {
    private static final String TABLE = "agent_test_dirty_pages";
    private static final Path PROCESS_FILES = Path.of(System.getProperty("user.home"), "adbm-agent", "pgbackrest-processes");
    private static final String ENDED_BACKUP = "pgbackrest.START_BACKUP.seg1-1.terminate-old";
    private final Map<String, AdbmGrpcResponse> responses = new HashMap<>();
    @Autowired
    private PgBackRestProcessExecutorImpl processExecutor;

    @AfterEach
    void dropTable() throws Exception {
        Files.deleteIfExists(PROCESS_FILES.resolve(ENDED_BACKUP + ".out"));
        Files.deleteIfExists(PROCESS_FILES.resolve(ENDED_BACKUP + ".err"));
        psql(6002, "checkpoint");
        psql(6002, "drop table if exists " + TABLE);
    }

    /**
     * A second start of the same backup is refused without ending the progress of the first;
     * terminate, under the backup's own operationId, kills it: pgbackrest too, not just its shell.
     * The files of a backup that ended before the last start are tracked too, and their process is
     * not killed.
     */
    @Test
    void runningBackupIsKilledAndTheManagerToldSo() throws Exception {
        Files.createDirectories(PROCESS_FILES);
        Files.writeString(PROCESS_FILES.resolve(ENDED_BACKUP + ".out"), "ended\n");
        Files.writeString(PROCESS_FILES.resolve(ENDED_BACKUP + ".err"), "");
        processExecutor.init();
        applyConfig("terminate-apply", "n");
        psql(6002, "create table " + TABLE + " as select g from generate_series(1, 200000) g");
        psql(6002, "checkpoint");
        psql(6002, "update " + TABLE + " set g = g + 1");
        Stanza seg0 = segmentStanzas().get(0);
        StartBackupRequest backup = backupRequest("terminate-backup", BackupType.FULL, List.of(seg0));
        agent.startBackup(backup);
        assertEquals(0, awaitProgress("terminate-backup", 30).getProgress(0).getSegmentId());

        agent.startBackup(backup.toBuilder().setHeaders(backup.getHeaders().toBuilder().setId("terminate-again")).build());
        assertEquals("Operation startBinaryBackup with operationId terminate-backup is already running for stanzas [seg0-1]",
                response("terminate-again").getError(0).getMessage());
        drainProgress();
        awaitProgress("terminate-backup", 15);

        agent.terminate(TerminateRequest.newBuilder()
                .setHeaders(backup.getHeaders().toBuilder().setId("terminate-kill"))
                .setBackupConfigParam(backupConfig())
                .addStanza(seg0)
                .setKill(true)
                .build());
        AdbmGrpcResponse terminate = response("terminate-kill");
        assertTrue(terminate.getSuccess(), terminate.toString());
        assertTrue(terminate.getJsonBody().contains("Killed pgBackRest processes: Process killed successfully for key: "
                + "terminate-backup:START_BACKUP:seg0-1\""), terminate.getJsonBody());
        assertFalse(ProcessHandle.allProcesses().anyMatch(process -> process.info().commandLine()
                .filter(line -> line.contains("pgbackrest") && line.contains("--stanza=seg0-1") && line.contains(" backup"))
                .isPresent()), "pgbackrest backup still runs");
        assertFalse(response(backup.getHeaders().getId()).getSuccess());
    }

    /**
     * The response of the request id given; responses of the operation that come first are kept.
     */
    private AdbmGrpcResponse response(String requestId) {
        while (!responses.containsKey(requestId)) {
            AdbmGrpcResponse response = awaitResponse("terminate-backup", 60);
            responses.put(response.getHeaders().getId(), response);
        }
        return responses.get(requestId);
    }

    private static void drainProgress() {
        try {
            while (true) {
                awaitProgress("terminate-backup", 0);
            }
        } catch (AssertionError noMore) {
            // all progress so far is read
        }
    }
}
