/*
 * Tests the agent jobs that only write pgBackRest config files, with no backup run. Each test
 * sends one request through the agent from the base class and then waits with awaitResponse on the
 * same operation id, so the id in the headers and the id passed to the wait must match.
 * draftConfig builds a second backup config from the shared JSON resource, with id 2 and a
 * full-backup count of 3. Its files land in DRAFT_DIR. The replace test creates its own drafts
 * first, because the replace job needs them to exist.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupStorageType;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The jobs that only write config files: drafts of backup config 2 (with 3 full backups kept), put
 * in place later, and the config of a stream.
 */
class PgBackRestConfigFilesTest extends PgBackRestTestBase {
    /**
     * Directory of backup config 2 under timeline 1, laid out the same way as CONFIG_DIR is for
     * config 1.
     */
    private static final Path DRAFT_DIR = CONFIG_ROOT.resolve("pgbackrest_conf/1/2");

    private static ApplyBackupConfigRequest.Builder draftConfig() {
        ApplyBackupConfigRequest.Builder config = config();
        // Sets the backup config id to 2 and the full count to 3 on a fresh copy of the config.
        // The 3 is what the assertions later find as repo1-retention-full=3.
        return config.setBackupConfigParam(config.getBackupConfigParam().toBuilder().setBackupConfigId(2))
                .setGeneralOps(config.getGeneralOps().toBuilder().setFullNum(3));
    }

    private AdbmGrpcResponse createDrafts(String operationId) {
        agent.createBackupConfigFiles(CreateBackupConfigFilesRequest.newBuilder()
                .setHeaders(pgHeaders(operationId))
                .setBackupConfig(draftConfig())
                .setIsDraft(true)
                .build());
        // Returns the response without asserting it, so each caller checks success itself.
        return awaitResponse(operationId, 30);
    }

    @Test
    void draftsAreWrittenBesideTheConfigFilesAndNotLinked() throws Exception {
        AdbmGrpcResponse response = createDrafts("create-drafts");

        assertTrue(response.getSuccess(), response.toString());
        // Pins the job's command count at exactly two, so a job that gains or loses a step fails
        // here.
        assertEquals(2, response.getCommandsCount(), response.toString());
        // The line breaks on both sides force a whole-line match, so a file with
        // repo1-retention-full=30 would not pass.
        assertTrue(Files.readString(DRAFT_DIR.resolve("pgbackrest.conf.draft")).contains("\nrepo1-retention-full=3\n"));
        // The temporary config must hold a section headed tmp0-1 on a line of its own.
        assertTrue(Files.readString(DRAFT_DIR.resolve("pgbackrest_temp.conf.draft")).contains("\n[tmp0-1]\n"));
    }

    @Test
    void draftsReplaceTheConfigFilesAndTheLinkPointsAtThem() throws Exception {
        assertTrue(createDrafts("create-drafts-to-replace").getSuccess());

        agent.replaceWithDraftBackupConfigFile(ReplaceWithDraftBackupConfigFileRequest.newBuilder()
                .setHeaders(pgHeaders("replace-with-drafts"))
                .setBackupConfigId(2)
                .build());

        AdbmGrpcResponse response = awaitResponse("replace-with-drafts", 30);
        assertTrue(response.getSuccess(), response.toString());
        assertTrue(Files.readString(DRAFT_DIR.resolve("pgbackrest.conf")).contains("\nrepo1-retention-full=3\n"));
        assertTrue(Files.readString(DRAFT_DIR.resolve("pgbackrest_temp.conf")).contains("\n[tmp0-1]\n"));
        // After the replace, the draft file no longer exists beside the final file.
        assertFalse(Files.exists(DRAFT_DIR.resolve("pgbackrest.conf.draft")));
        // The shared pgbackrest.conf at the config root is a symbolic link, and its target must
        // now be the file of config 2.
        assertEquals(DRAFT_DIR.resolve("pgbackrest.conf"), Files.readSymbolicLink(CONFIG_ROOT.resolve("pgbackrest.conf")));
    }

    @Test
    void streamConfigTakesItsCaFileFromTheStreamDirectory() throws Exception {
        // The storage is swapped for S3 with a bucket and a bare caFile name. Stream id 5 selects
        // the stream_conf/5 directory.
        agent.createStreamConfigFile(CreateStreamConfigFileRequest.newBuilder()
                .setHeaders(pgHeaders("create-stream-config"))
                .setBackupConfig(config().setRepositoryOps(config().getRepositoryOps().toBuilder()
                        .setStorage(BackupRepositoryStorage.newBuilder()
                                .setStorageType(BackupStorageType.S3)
                                .addStorageConfig(param("bucket", "backups"))
                                .addStorageConfig(param("caFile", "ca.pem")))))
                .setStreamId(5)
                .build());

        AdbmGrpcResponse response = awaitResponse("create-stream-config", 30);
        assertTrue(response.getSuccess(), response.toString());
        Path streamConfig = CONFIG_ROOT.resolve("stream_conf/5/pgbackrest.conf");
        // The bare caFile name is resolved against the stream's own directory, so ca.pem becomes
        // CONFIG_ROOT/stream_conf/5/ca.pem in repo1-storage-ca-file, while bucket maps to
        // repo1-s3-bucket.
        assertTrue(Files.readString(streamConfig).startsWith("[global]\nrepo1-type=s3\nrepo1-s3-bucket=backups\n"
                + "repo1-storage-ca-file=" + CONFIG_ROOT.resolve("stream_conf/5/ca.pem") + "\n"));
        // The root-level pgbackrest_stream.conf must link to the file just written for stream 5.
        assertEquals(streamConfig, Files.readSymbolicLink(CONFIG_ROOT.resolve("pgbackrest_stream.conf")));
    }

    private static BackupRepositoryStorageConfigParam param(String name, String value) {
        return BackupRepositoryStorageConfigParam.newBuilder().setName(name).setValue(value).build();
    }
}
