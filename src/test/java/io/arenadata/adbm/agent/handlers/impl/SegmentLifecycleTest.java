/*
 * Runs the segment lifecycle jobs against running database instances on local ports and checks
 * their responses. Each test sends requests through the agent of AgentTestBase and waits on their
 * operation ids. @TempDir gives every test a fresh directory for the data directories it makes.
 * The await test sends a slow request first and collects it last, so its wait overlaps the two
 * fast ones. The recovery test builds its own copy of a segment and a restore point before asking
 * the agent to replay it.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.AwaitMirrorSyncedRequest;
import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The segment lifecycle jobs against the cluster stand-in. Nothing shared is stopped: the replay
 * runs on a copy of seg1, and the cluster recovery finds nothing down.
 */
class SegmentLifecycleTest extends AgentTestBase {

    @TempDir
    Path dir;

    @Test
    void prepareSegmentsDataDirs() {
        // The headers name segments 0 and 1. Both data dirs lie under the temp dir and do not
        // exist yet.
        agent.prepareSegmentsDataDirs(PrepareSegmentDataDirsRequest.newBuilder()
                .setHeaders(headers("prepare-dirs", 0, 1))
                .addDataDir(dir.resolve("primary/gpseg0").toString())
                .addDataDir(dir.resolve("primary/gpseg1").toString())
                .build());

        assertTrue(awaitResponse("prepare-dirs", 30).getSuccess());
        // Both directories must exist after the job, parents included.
        assertTrue(Files.isDirectory(dir.resolve("primary/gpseg0")) && Files.isDirectory(dir.resolve("primary/gpseg1")));
    }

    @Test
    void awaitSegmentReadyDeadPostmasterAndNoServer() {
        // nothing listens on this port: the breaker gives up after its retries (about 30 s)
        agent.awaitSegmentReady(AwaitSegmentReadyRequest.newBuilder()
                .setHeaders(headers("await-no-server", 1))
                .setHost("localhost").setPort(6999).setPostgresPath("/home/gpadmin/cluster/primary/gpseg1")
                .build());
        // Live port with the real data directory must be reported ready within the limit.
        agent.awaitSegmentReady(AwaitSegmentReadyRequest.newBuilder()
                .setHeaders(headers("await-ready", 1))
                .setHost("localhost").setPort(6003).setPostgresPath("/home/gpadmin/cluster/primary/gpseg1")
                .build());
        assertTrue(awaitResponse("await-ready", 30).getSuccess());

        // Same live port, but the postgres path is the empty temp dir, so the job finds no
        // postmaster.pid there.
        agent.awaitSegmentReady(AwaitSegmentReadyRequest.newBuilder()
                .setHeaders(headers("await-dead", 1))
                .setHost("localhost").setPort(6003).setPostgresPath(dir.toString())
                .build());
        AdbmGrpcResponse dead = awaitResponse("await-dead", 30);
        assertFalse(dead.getSuccess());
        // The whole message is pinned, including the directory path.
        assertEquals("Postgres on port: 6003 is dead (postmaster.pid is missing in data directory " + dir + ")."
                + " Terminating.", dead.getError(0).getMessage());

        // Collected last with the largest limit, 90.
        AdbmGrpcResponse noServer = awaitResponse("await-no-server", 90);
        assertFalse(noServer.getSuccess());
        // The whole message is pinned, including the trailing space.
        assertEquals("Postgres on host: localhost port: 6999 is not ready yet. Response code: 2 ",
                noServer.getError(0).getMessage());
    }

    @Test
    void awaitMirrorSynced() {
        // Port 6002 with hasMirror set. Success means the job saw the mirror synced within the
        // limit.
        agent.awaitMirrorSynced(AwaitMirrorSyncedRequest.newBuilder()
                .setHeaders(headers("await-mirror", 0))
                .setHost("localhost").setPort(6002).setHasMirror(true)
                .build());
        assertTrue(awaitResponse("await-mirror", 60).getSuccess());
    }

    /**
     * A copy of seg1 replays up to a restore point made after the copy and shuts down there.
     */
    @Test
    void recoverSegmentToRestorePoint() throws Exception {
        // The copy's data directory inside the temp dir.
        Path dataDir = dir.resolve("gpseg1");
        // set -e stops the script at the first failing step, so a nonzero exit means setup failed.
        // pg_switch_wal output is discarded, leaving the restore point's LSN as the script's
        // output. The switch closes the WAL file holding the restore point, which restore_command
        // then copies from the live pg_wal.
        Process setup = new ProcessBuilder("/bin/bash", "-l", "-c", String.join("\n",
                "set -e",
                "pg_basebackup -h localhost -p 6003 -D '" + dataDir + "' -X stream -c fast",
                "psql -X -h localhost -p 6003 -d postgres -Atc \"select pg_create_restore_point('recover-segment-test')\"",
                "psql -X -h localhost -p 6003 -d postgres -Atc 'select pg_switch_wal()' >/dev/null",
                "cat >> '" + dataDir + "/postgresql.auto.conf' <<'EOF'",
                "restore_command = 'cp /home/gpadmin/cluster/primary/gpseg1/pg_wal/%f %p'",
                "recovery_target_name = 'recover-segment-test'",
                "recovery_target_action = 'shutdown'",
                "EOF",
                "touch '" + dataDir + "/recovery.signal'")).redirectErrorStream(true).start();
        String restorePoint = new String(setup.getInputStream().readAllBytes()).trim();
        // The setup output is the failure message, so a broken setup shows its own errors.
        assertEquals(0, setup.waitFor(), restorePoint);

        // Stanza given by name only. The copy runs on port 6901, apart from the live 6003, and
        // must reach the LSN captured above.
        agent.recoverSegment(RecoverSegmentRequest.newBuilder()
                .setHeaders(headers("recover-segment", 1))
                .addStanza(Stanza.newBuilder().setName("seg1-recover-segment-test"))
                .setDataDir(dataDir.toString()).setPort(6901).setExpectedLsn(restorePoint)
                .build());
        AdbmGrpcResponse response = awaitResponse("recover-segment", 120);
        assertTrue(response.getSuccess(), response.toString());
        // The job reports exactly four commands.
        assertEquals(4, response.getCommandsCount());
    }

    @Test
    void recoverClusterWithNothingDown() {
        // Headers name -1, 0 and 1, with no other fields.
        agent.recoverCluster(RecoverClusterRequest.newBuilder().setHeaders(headers("recover-cluster", -1, 0, 1)).build());
        AdbmGrpcResponse response = awaitResponse("recover-cluster", 120);
        assertTrue(response.getSuccess(), response.toString());
        // The third command must be the recovery tool called with -aF -vvv, exactly.
        assertEquals("gprecoverseg -aF -vvv", response.getCommands(2).getCommand());
    }
}
