/*
 * Drives three config-file jobs through the agent: listing, backup followed by restore, and backup
 * of an absent file. Listing answers through the returned future, which the test blocks on
 * directly. Backup and restore answer by sending an AdbmGrpcResponse to the in-JVM manager, which
 * the test awaits by operationId; each test uses its own ids so its queue holds only its replies.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.protobuf.Empty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration files jobs: the list comes from the stand-in's instances; backup and restore
 * work on files of the test's own, so no instance's file is touched.
 */
class AdbConfigFilesJobsTest extends AgentTestBase {

    @TempDir
    Path dir;

    @Test
    void configFilesOfEveryInstance() throws Exception {
        List<String> files = agent.getAdbConfigFilesForBackup(Empty.getDefaultInstance())
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS).getFileList();
        // Exactly sixteen paths; containsAll then samples a coordinator, a mirror and a primary
        // file, and prints the whole list on failure.
        assertEquals(16, files.size());
        assertTrue(files.containsAll(List.of("/home/gpadmin/cluster/coord/gpseg-1/postgresql.conf",
                "/home/gpadmin/cluster/mirror/gpseg0/pg_hba.conf",
                "/home/gpadmin/cluster/primary/gpseg1/postgresql.auto.conf")), files.toString());
    }

    @Test
    void backupThenRestore() throws Exception {
        // Each file sits under its own gpsegN directory, as the instances' files do in the
        // listing.
        Path conf = Files.writeString(Files.createDirectories(dir.resolve("gpseg0")).resolve("postgresql.conf"), "port = 1\n");
        Path hba = Files.writeString(Files.createDirectories(dir.resolve("gpseg1")).resolve("pg_hba.conf"), "local all all trust\n");
        Path backupDir = dir.resolve("backup");
        agent.backupAdbConfigFiles(BackupAdbConfigFilesRequest.newBuilder()
                .setHeaders(headers("config-backup", 0, 1))
                .addFile(conf.toString()).addFile(hba.toString()).setBackupDir(backupDir.toString())
                .build());
        assertTrue(awaitResponse("config-backup", 30).getSuccess());

        // Both files are changed after the backup, so seeing the old content again proves the
        // restore copied them back.
        Files.writeString(conf, "port = 2\n");
        Files.writeString(hba, "changed\n");
        agent.restoreAdbConfigFiles(RestoreAdbConfigFilesRequest.newBuilder()
                .setHeaders(headers("config-restore", 0, 1))
                .addFile(conf.toString()).addFile(hba.toString()).setBackupDir(backupDir.toString())
                .build());
        // Restore reads from the same backupDir the backup wrote to, for the same two paths.
        assertTrue(awaitResponse("config-restore", 30).getSuccess());
        assertEquals("port = 1\n", Files.readString(conf));
        assertEquals("local all all trust\n", Files.readString(hba));
    }

    @Test
    void backupOfAFileThatIsNotThere() {
        agent.backupAdbConfigFiles(BackupAdbConfigFilesRequest.newBuilder()
                .setHeaders(headers("config-backup-missing", 0))
                .addFile(dir.resolve("no-such.conf").toString()).setBackupDir(dir.resolve("backup").toString())
                .build());
        // The job still answers, but with success false and at least one error.
        AdbmGrpcResponse response = awaitResponse("config-backup-missing", 30);
        assertFalse(response.getSuccess());
        // The first error's message must contain "cannot stat" for the absent file; the full
        // message is shown on failure.
        assertTrue(response.getError(0).getMessage().contains("cannot stat"), response.getError(0).getMessage());
    }
}
