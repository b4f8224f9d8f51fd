/*
 * Creates a source database with three tables before all tests, and drops both databases and the
 * backup directory after them. cleanUp also runs first, so leftovers from an aborted run do not
 * break createdb. The three ordered tests share the static backupName: the backup stores it and
 * the restore and delete read it, so running either of those alone fails. The plugin-config tests
 * compare the exact YAML written. runningJobIsFoundAgain starts a process through
 * GpbackupProcessService and looks it up again by operation id.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessService;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The logical backup jobs against the cluster stand-in and the gpbackup, gprestore and gpbackman
 * stand-ins: a backup of two tables, its restore into a new database, its deletion, and the two
 * plugin configs. The backup, restore and delete tests run in this order on one backup set.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogicalBackupJobsTest extends AgentTestBase {
    private static final String SOURCE_DB = "logical_test_src";
    private static final String TARGET_DB = "logical_test_dst";
    private static final Path BACKUP_DIR = Path.of("target/logical-backups").toAbsolutePath();
    /**
     * Static because JUnit creates a new instance for each test by default, so an instance field
     * would not survive from the backup test to the restore and delete tests.
     */
    private static String backupName;

    @Autowired
    private GpbackupProcessService processService;

    @BeforeAll
    static void createSourceDatabase() {
        cleanUp();
        // "t 1" has a space and s2.t2 sits in another schema, to test quoting; t3 is left out of
        // the backup.
        sh("createdb " + SOURCE_DB + " && psql -X -q -d " + SOURCE_DB + " -c 'create schema s2;"
                + " create table \"t 1\" as select i from generate_series(1, 30) i;"
                + " create table s2.t2 as select i from generate_series(1, 20) i;"
                + " create table t3 as select i from generate_series(1, 10) i'");
    }

    @AfterAll
    static void cleanUp() {
        // With &&, a failed first dropdb skips the second, and sh then fails on the exit code.
        sh("dropdb --if-exists " + SOURCE_DB + " && dropdb --if-exists " + TARGET_DB);
        FileUtils.deleteQuietly(BACKUP_DIR.toFile());
    }

    @Test
    @Order(1)
    void backupOfTwoTablesIsWrittenAndNamed() {
        // Only two of the three tables are included, with two parallel jobs.
        agent.startLogicalBackup(LogicalBackupRequest.newBuilder()
                .setHeaders(headers("logical-backup", -1))
                .setDbName(SOURCE_DB)
                .setRepoPath(BACKUP_DIR.toString())
                .addAllIncludeTable(List.of("public.t 1", "s2.t2"))
                .setJobs(2)
                .build());

        AdbmGrpcResponse response = awaitResponse("logical-backup", 60);
        assertTrue(response.getSuccess(), response.toString());
        backupName = new JsonObject(response.getJsonBody()).getString("backupName");
        // The first eight characters of the name form the parent directory, as in gpbackup's
        // layout.
        assertTrue(Files.isDirectory(BACKUP_DIR.resolve("backups/" + backupName.substring(0, 8) + "/" + backupName)));
    }

    @Test
    @Order(2)
    void backupIsRestoredIntoNewDatabase() {
        agent.startLogicalRestore(LogicalRestoreRequest.newBuilder()
                .setHeaders(headers("logical-restore", -1))
                .setBackupName(backupName)
                .setRepoPath(BACKUP_DIR.toString())
                .setIsCreateDb(true)
                .setRedirectDb(TARGET_DB)
                .build());

        AdbmGrpcResponse response = awaitResponse("logical-restore", 60);
        assertTrue(response.getSuccess(), response.toString());
        // psql -At prints fields joined by "|" with no header. to_regclass gives null for the
        // missing t3, which prints as empty, so "30|20|" means both tables arrived whole and t3
        // did not.
        assertEquals("30|20|", sh("psql -X -At -d " + TARGET_DB
                + " -c \"select (select count(*) from \\\"t 1\\\"), (select count(*) from s2.t2), to_regclass('public.t3')\""));
    }

    @Test
    @Order(3)
    void backupSetIsDeleted() {
        agent.deleteLogicalBackup(DeleteLogicalBackupRequest.newBuilder()
                .setHeaders(headers("logical-delete", -1))
                .setBackupName(backupName)
                .setRepoPath(BACKUP_DIR.toString())
                .build());

        AdbmGrpcResponse response = awaitResponse("logical-delete", 60);
        assertTrue(response.getSuccess(), response.toString());
        // Checks the same path the backup test found, now gone.
        assertFalse(Files.exists(BACKUP_DIR.resolve("backups/" + backupName.substring(0, 8) + "/" + backupName)));
    }

    @Test
    void s3PluginConfigIsWritten() {
        agent.saveS3PluginConfig(SaveS3PluginConfigRequest.newBuilder()
                .setHeaders(headers("save-s3-plugin-config", -1))
                .setExecutablePath("/opt/gp/bin/gpbackup_s3_plugin")
                .setEndpoint("https://localhost:4568")
                .setAwsAccessKeyId("key")
                .setAwsSecretAccessKey("secret: #1")
                .setBucket("backups")
                .build());

        AdbmGrpcResponse response = awaitResponse("save-s3-plugin-config", 30);
        assertTrue(response.getSuccess(), response.toString());
        // The secret is single-quoted because ": " and " #" would otherwise change its meaning in
        // YAML.
        assertEquals("executablepath: /opt/gp/bin/gpbackup_s3_plugin\noptions:\n  endpoint: https://localhost:4568\n"
                + "  aws_access_key_id: key\n  aws_secret_access_key: 'secret: #1'\n  bucket: backups\n",
                readAndDelete(new JsonObject(response.getJsonBody()).getString("path")));
    }

    @Test
    void ddboostPluginConfigIsWritten() {
        agent.saveDDboostPluginConfig(SaveDDboostPluginConfigRequest.newBuilder()
                .setHeaders(headers("save-ddboost-plugin-config", -1))
                .setExecutablePath("/opt/gp/bin/gpbackup_ddboost_plugin")
                .setHostname("dd.example.test")
                .setUsername("ddboost")
                .setPassword("pw")
                .setStorageUnit("su1")
                .setDirectory("cluster1")
                .build());

        AdbmGrpcResponse response = awaitResponse("save-ddboost-plugin-config", 30);
        assertTrue(response.getSuccess(), response.toString());
        // Values with no YAML special characters are written unquoted.
        assertEquals("executablepath: /opt/gp/bin/gpbackup_ddboost_plugin\noptions:\n  hostname: dd.example.test\n"
                + "  username: ddboost\n  password: pw\n  storage_unit: su1\n  directory: cluster1\n",
                readAndDelete(new JsonObject(response.getJsonBody()).getString("path")));
    }

    /**
     * After a restart the agent looks for the jobs still running, whose command line is the login
     * shell's "/bin/bash -l -c gpbackup ...": a running one must be found, not taken as finished.
     */
    @Test
    @SneakyThrows
    void runningJobIsFoundAgain() {
        // The leading sleep keeps the job running long enough to be looked up while it is still
        // alive.
        GpbackupProcess started = processService.start(new GpbackupProcessContext("find-again",
                LogicalBackupCommandType.GPBACKUP, "sleep 3 && gpbackup --dbname " + SOURCE_DB
                + " --backup-dir " + BACKUP_DIR + " ; echo logicalBackupCommandExitCode=$?"));
        try {
            GpbackupProcess found = processService.getAll().stream()
                    .filter(process -> "find-again".equals(process.getOperationId()))
                    .findFirst().orElseThrow();
            assertFalse(processService.isProcessFinished(found));
            // Same pid, so the lookup found the started process and not another one.
            assertEquals(started.getProcess().pid(), found.getProcess().pid());
        } finally {
            // Runs even when an assertion fails, so no process or process files are left behind.
            started.getProcess().onExit().get();
            processService.removeProcessFiles(started);
        }
    }

    @SneakyThrows
    private static String readAndDelete(String file) {
        String text = Files.readString(Path.of(file));
        Files.delete(Path.of(file));
        return text;
    }

    @SneakyThrows
    private static String sh(String command) {
        // A login shell loads the profile, which gives createdb, dropdb and psql their
        // environment. stderr is merged so failures show up in the assertion message.
        Process process = new ProcessBuilder("/bin/bash", "-l", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
