/*
 * Runs the restore jobs end to end against database instances on local ports, driven through psql.
 * backUp runs once for the class. It creates a partitioned table on every instance and writes
 * config files for backup config 2, whose stanzas point at scratch directories on ports from 6980.
 * It then applies config 1 with temporary stanzas on ports from 6990, takes a full backup, keeps
 * each segment's backup name in labels, and creates a restore point between two inserts. The
 * ordered tests share that state and its files: the fetch must come before the table restores, the
 * broken restore deletes a file the fetch wrote, and cleanup empties tmp. dropAll stops the
 * scratch instances and deletes them.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.BackupType;
import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.RestoreTableRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcProgressResponse;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The restore jobs on a full backup of the live instances, taken with backup config 1: a table with two
 * partitions in database restore_jobs, its rows on the segments, one more row before the restore point and
 * one after it. The whole instances are restored through backup config 2, whose stanzas point at scratch
 * directories, and started there on scratch ports; the table is fetched through temporary instances and
 * loaded into the live coordinator under a new name.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestoreJobsTest extends PgBackRestTestBase {
    private static final String PG_CTL = "/usr/lib/postgresql/15/bin/pg_ctl";
    /**
     * Scratch root. restored/ holds whole-instance restores and tmp/ holds fetched data; dropAll
     * deletes the whole root.
     */
    private static final Path SCRATCH = Path.of("/home/gpadmin/agent-restore/test");
    private static final String DB = "restore_jobs";
    /**
     * The current time makes the restore point name differ on each run.
     */
    private static final String RP = "restore_jobs_" + System.currentTimeMillis();
    /**
     * The parent table and its two partitions under the _r suffix the fetch request sets; the
     * parent comes first.
     */
    private static final List<String> PARTITIONED = List.of("public.sales_r", "public.sales_2023_r", "public.sales_2024_r");
    /**
     * The resource's stanzas, the one with segment id -1 included. PER_CLASS keeps one instance,
     * and so one list, for all tests.
     */
    private final List<Stanza> live = config().getStanzaList();
    /**
     * Backup name per segment id. backUp fills it and backups() reads it.
     */
    private Map<Integer, String> labels;

    @BeforeAll
    void backUp() {
        for (Stanza stanza : live) {
            psql(stanza.getPort(), "postgres", "drop database if exists " + DB);
            psql(stanza.getPort(), "postgres", "create database " + DB);
            // The same database and schema go onto every instance, so each can be backed up and
            // restored alike.
            psql(stanza.getPort(), DB, "create table sales (id int, day date not null, amount int) partition by range (day);"
                    + "create table sales_2023 partition of sales for values from ('2023-01-01') to ('2024-01-01');"
                    + "create table sales_2024 partition of sales for values from ('2024-01-01') to ('2025-01-01')");
        }
        // Rows 1 to 4 split across ports 6002 and 6003. Later assertions find 1 and 2 in the seg0
        // copy and 3 and 4 in the seg1 copy.
        psql(6002, DB, "insert into sales values (1, '2023-03-01', 10), (2, '2024-03-01', 20)");
        psql(6003, DB, "insert into sales values (3, '2023-04-01', 30), (4, '2024-04-01', 40)");

        // Config 2 keeps config 1's settings but points its stanzas at SCRATCH/restored/<name> on
        // ports from 6980, so a restore through it writes there and not into the live data
        // directories.
        agent.createBackupConfigFiles(CreateBackupConfigFilesRequest.newBuilder()
                .setHeaders(pgHeaders("restore-jobs-files", -1, 0, 1))
                .setBackupConfig(config().setBackupConfigParam(backupConfig().toBuilder().setBackupConfigId(2))
                        .clearStanza().addAllStanza(stanzas(stanza -> SCRATCH.resolve("restored/" + stanza.getName()), 6980)))
                .build());
        assertTrue(awaitResponse("restore-jobs-files", 60).getSuccess());
        // Replaces config 1's temporary stanzas with tmp/<name>/data on ports from 6990. The fetch
        // test later probes 6991 plus segment id.
        agent.applyConfig(config().setHeaders(pgHeaders("restore-jobs-apply", -1, 0, 1))
                .clearTempStanza().addAllTempStanza(stanzas(stanza -> SCRATCH.resolve("tmp/" + stanza.getName() + "/data"), 6990))
                .build());
        assertTrue(awaitResponse("restore-jobs-apply", 150).getSuccess());
        // Full backup of every live stanza, the one with id -1 included.
        agent.startBackup(backupRequest("restore-jobs-backup", BackupType.FULL, live));
        // Maps segmentId to backupName. A duplicate segment id in the details would make toMap
        // throw IllegalStateException.
        labels = details(awaitResponse("restore-jobs-backup", 150)).stream()
                .collect(Collectors.toMap(d -> d.getInteger("segmentId"), d -> d.getString("backupName")));

        // Row 5 lands before the restore point and row 99 after it, so a restore to RP must hold 5
        // and must not hold 99.
        psql(6002, DB, "insert into sales values (5, '2024-05-01', 50)");
        // Every instance gets a restore point with the same name, so every stanza can stop at RP.
        live.forEach(stanza -> psql(stanza.getPort(), DB, "select pg_create_restore_point('" + RP + "')"));
        psql(6003, DB, "insert into sales values (99, '2024-09-09', 99)");
        // check switches the WAL and waits until it is archived.
        live.forEach(stanza -> run("/usr/bin/pgbackrest", "--config=" + CONFIG_DIR.resolve("pgbackrest.conf"),
                "--stanza=" + stanza.getName(), "--pg1-socket-path=/tmp", "--no-archive-mode-check", "check"));
    }

    @AfterAll
    void dropAll() {
        // The database is dropped while the live instances are still running.
        live.forEach(stanza -> psql(stanza.getPort(), "postgres", "drop database if exists " + DB));
        for (Stanza stanza : live) {
            // Uses exec, not run, so a scratch directory with no running server does not fail the
            // teardown.
            exec(PG_CTL, "-D", SCRATCH.resolve("restored/" + stanza.getName()).toString(), "-m", "immediate", "stop");
            exec(PG_CTL, "-D", SCRATCH.resolve("tmp/" + stanza.getName() + "/data").toString(), "-m", "immediate", "stop");
        }
        // deleteQuietly ignores failures, so a partly removed scratch tree does not fail teardown.
        FileUtils.deleteQuietly(SCRATCH.toFile());
    }

    @Test
    void restoredInstancesHoldTheRowsOfTheRestorePoint() {
        // Restores all three instances into the config 2 directories and stops at RP, with one
        // process.
        agent.startRestore(StartRestoreRequest.newBuilder()
                .setHeaders(pgHeaders("restore-jobs-restore", -1, 0, 1))
                .setBackupConfigParam(backupConfig().toBuilder().setBackupConfigId(2))
                .addAllSegmentBackupNames(backups(stanzas(stanza -> SCRATCH.resolve("restored/" + stanza.getName()), 6980)))
                .setRestorePointName(RP)
                .setProcessCount(1)
                .build());

        // Progress arrives before the final response. Every progress entry must have a positive
        // total and role p.
        AdbmGrpcProgressResponse progress = awaitProgress("restore-jobs-restore", 60);
        assertTrue(progress.getProgressList().stream().allMatch(p -> p.getTotal() > 0 && "p".equals(p.getRole())),
                progress.toString());
        AdbmGrpcResponse response = awaitResponse("restore-jobs-restore", 180);
        assertTrue(response.getSuccess(), response.toString());
        // Three restore details, one per stanza: segment ids -1, 0 and 1.
        assertEquals(3, new JsonObject(response.getJsonBody()).getJsonArray("restoreDetails").size());
        // The seg0 copy holds 1 and 2 plus 5, which was written before RP. The seg1 copy holds 3
        // and 4 but not 99, which came after RP.
        assertEquals("1,2,5", rowsOfCopy(SCRATCH.resolve("restored/seg0-1"), 6981));
        assertEquals("3,4", rowsOfCopy(SCRATCH.resolve("restored/seg1-1"), 6982));
    }

    /**
     * A restore point name with a quote reaches pgbackrest whole, which writes it to the recovery settings.
     */
    @Test
    @Order(0)
    void restorePointNameWithAQuoteReachesPgbackrest() throws Exception {
        // Only segment 0's stanza, with its data in restored/seg0-1 on port 6981.
        List<Stanza> seg0 = stanzas(stanza -> SCRATCH.resolve("restored/" + stanza.getName()), 6980).stream()
                .filter(stanza -> stanza.getSegmentId() == 0).collect(Collectors.toList());
        agent.startRestore(StartRestoreRequest.newBuilder()
                .setHeaders(pgHeaders("restore-jobs-quote", 0))
                .setBackupConfigParam(backupConfig().toBuilder().setBackupConfigId(2))
                .addAllSegmentBackupNames(backups(seg0))
                .setRestorePointName("it's " + RP)
                .setProcessCount(1)
                .build());

        AdbmGrpcResponse response = awaitResponse("restore-jobs-quote", 180);
        assertTrue(response.getSuccess(), response.toString());
        Path restored = SCRATCH.resolve("restored/seg0-1");
        // The recovery setting holds the name exactly as sent, inner quote and all, between single
        // quotes.
        assertTrue(Files.readString(restored.resolve("postgresql.auto.conf")).contains("recovery_target_name = 'it's " + RP + "'"));
        // Deletes the copy so restored/seg0-1 is free again. The unannotated whole-instance test
        // runs after all @Order tests, since JUnit places methods without @Order after the ordered
        // ones.
        FileUtils.deleteQuietly(restored.toFile());
    }

    @Test
    @Order(1)
    void tableNotInTheBackupIsReportedAndItsTemporaryInstancesStop() throws InterruptedException {
        // Asks for a table that is absent from the backup, given as schema/name.
        agent.fetchDataForRestore(fetchRequest("restore-jobs-fetch-missing", "public/no_such_table"));

        AdbmGrpcResponse response = awaitResponse("restore-jobs-fetch-missing", 180);
        assertFalse(response.getSuccess());
        // Only the start of the first error message is pinned.
        assertTrue(response.getError(0).getMessage().startsWith("No tables were found"), response.toString());
        for (Stanza stanza : live) {
            // The data directory is emptied after the response is sent.
            File data = SCRATCH.resolve("tmp/" + stanza.getName() + "/data").toFile();
            // Polls up to 100 times at 100 ms, about 10 seconds, for the directory to empty.
            for (int i = 0; i < 100 && data.list().length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, data.list().length, stanza.getName());
            // Probes 6991 plus segment id, the temporary port of each stanza. exec keeps the
            // nonzero exit, and the text must end with no response.
            String ready = exec("/usr/lib/postgresql/15/bin/pg_isready", "-h", "/tmp", "-p", String.valueOf(6991 + stanza.getSegmentId()));
            assertTrue(ready.endsWith("no response"), ready);
        }
    }

    @Test
    @Order(2)
    void fetchedTableComesWithItsPartitions() {
        agent.fetchDataForRestore(fetchRequest("restore-jobs-fetch", "public/sales"));

        AdbmGrpcResponse response = awaitResponse("restore-jobs-fetch", 180);
        assertTrue(response.getSuccess(), response.toString());
        // The response maps the parent's new name to all three new names, parent first.
        assertEquals(new JsonArray().add(new JsonObject().put("public.sales_r", new JsonArray(PARTITIONED))),
                new JsonObject(response.getJsonBody()).getJsonArray("tables"));
        // Partition DDL goes under the tmp directory of stanza seg-1-1.
        assertTrue(Files.exists(SCRATCH.resolve("tmp/seg-1-1/" + DB + "/ddl/public.sales_2024_r.sql")));
        // Segment data goes under each segment's own tmp directory, one gzip file per partition.
        assertTrue(Files.exists(SCRATCH.resolve("tmp/seg1-1/" + DB + "/public.sales_2023_r_1.gz")));
    }

    @Test
    @Order(3)
    void restoredTableHoldsTheRowsOfTheSegmentsUnderItsNewName() {
        agent.restoreTable(restoreTableRequest("restore-jobs-table"));

        AdbmGrpcResponse response = awaitResponse("restore-jobs-table", 60);
        assertTrue(response.getSuccess(), response.toString());
        // Read on port 6000 through the new name: 1 to 4 from the segments plus 5, but not 99.
        assertEquals("1,2,3,4,5", psql(6000, DB, "select string_agg(id::text, ',' order by id) from sales_r"));
    }

    @Test
    @Order(4)
    void failedLoadOfAPartitionFailsTheRestoreAndDropsTheTable() throws Exception {
        // Drops the table the previous test made, so the job has to create it again.
        psql(6000, DB, "drop table if exists sales_r");
        // Removing a file the fetch wrote makes the load of that partition fail.
        Files.delete(SCRATCH.resolve("tmp/seg1-1/" + DB + "/public.sales_2023_r_1.gz"));
        agent.restoreTable(restoreTableRequest("restore-jobs-table-broken"));

        AdbmGrpcResponse response = awaitResponse("restore-jobs-table-broken", 60);
        assertFalse(response.getSuccess(), response.toString());
        // to_regclass gives null for a missing table, and -At prints null as an empty string, so
        // the table was dropped after the failure.
        assertEquals("", psql(6000, DB, "select to_regclass('public.sales_r')"));
    }

    @Test
    @Order(5)
    void cleanupEmptiesTheTemporaryDirectory() {
        // Last of the ordered tests, since the restores above read the files under tmp.
        agent.cleanupTempData(CleanupTempDataRequest.newBuilder()
                .setHeaders(pgHeaders("restore-jobs-cleanup", -1, 0, 1))
                .setDirectory(SCRATCH.resolve("tmp").toString())
                .build());

        AdbmGrpcResponse response = awaitResponse("restore-jobs-cleanup", 60);
        assertTrue(response.getSuccess(), response.toString());
        // Only the contents are removed; the tmp directory itself must still exist for list() to
        // work.
        assertEquals(0, SCRATCH.resolve("tmp").toFile().list().length);
    }

    /**
     * The live stanzas with their data in the directories given and ports from the one given on.
     */
    private List<Stanza> stanzas(Function<Stanza, Path> dataPath, int port) {
        // The port is port + 1 + segment id. From 6980, segment -1 gets 6980, segment 0 gets 6981
        // and segment 1 gets 6982.
        return live.stream().map(stanza -> stanza.toBuilder().setDataPath(dataPath.apply(stanza).toString())
                .setPort(port + 1 + stanza.getSegmentId()).build()).collect(Collectors.toList());
    }

    private List<SegmentBackupInfo> backups(List<Stanza> stanzas) {
        // Each stanza takes the backup name backUp recorded for its segment id. An id with no
        // label gives null, and protobuf setters throw NullPointerException on null.
        return stanzas.stream().map(stanza -> SegmentBackupInfo.newBuilder().setStanza(stanza)
                .setBackupName(labels.get(stanza.getSegmentId())).build()).collect(Collectors.toList());
    }

    private FetchDataForRestoreRequest fetchRequest(String operationId, String table) {
        // The fetch runs through config 1 with the live stanzas and their backups, into tmp with
        // three processes, to RP. The _r suffix is added to the new names.
        return FetchDataForRestoreRequest.newBuilder()
                .setHeaders(pgHeaders(operationId, -1, 0, 1))
                .setBackupConfigParam(backupConfig())
                .addAllSegmentBackupNames(backups(live))
                .setDirectory(SCRATCH.resolve("tmp").toString())
                .setProcessCount(3)
                .setRestorePointName(RP)
                .setSourceDatabase(DB)
                .addTables(table)
                .setSuffix("_r")
                .build();
    }

    private RestoreTableRequest restoreTableRequest(String operationId) {
        // The table is loaded through the first stanza of the resource, and the test reads it back
        // on port 6000.
        return RestoreTableRequest.newBuilder()
                .setHeaders(pgHeaders(operationId, -1, 0, 1))
                .setStanza(live.get(0))
                .setDirectory(SCRATCH.resolve("tmp").toString())
                .setDatabase(DB)
                .setTableName(PARTITIONED.get(0))
                .addAllDependantTables(PARTITIONED)
                .build();
    }

    /**
     * Starts the restored copy on the port given, without archiving, and answers its rows once it is promoted.
     */
    private static String rowsOfCopy(Path dataDir, int port) {
        // -w waits until start-up finishes. The server log goes to a file beside the data
        // directory.
        run(PG_CTL, "-D", dataDir.toString(), "-l", dataDir + ".log", "-o", "-p " + port + " -c archive_mode=off", "-w", "start");
        try {
            // Polls up to 120 times at 500 ms, about a minute, until pg_is_in_recovery returns f,
            // meaning recovery has ended.
            for (int i = 0; i < 120 && !"f".equals(psql(port, "postgres", "select pg_is_in_recovery()")); i++) {
                Thread.sleep(500);
            }
            return psql(port, DB, "select string_agg(id::text, ',' order by id) from sales");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            // The stop sits in finally, so the copy is shut down even when the query or the wait
            // throws.
            run(PG_CTL, "-D", dataDir.toString(), "-m", "fast", "-w", "stop");
        }
    }

    private static String psql(int port, String db, String sql) {
        // The three-argument form picks the database. The base class's two-argument form always
        // connects to postgres.
        return run("/usr/lib/postgresql/15/bin/psql", "-X", "-h", "/tmp", "-p", String.valueOf(port), "-d", db,
                "-v", "ON_ERROR_STOP=1", "-Atc", sql);
    }

    private static String run(String... command) {
        String output = exec(command);
        // Fails on any exit but 0. For example, exit 0 with output f gives "0\nf", which starts
        // with "0\n", and substring(2) leaves "f".
        assertTrue(output.startsWith("0\n"), String.join(" ", command) + ": " + output);
        return output.substring(2);
    }

    /**
     * The exit code of the command, a line break and its output.
     */
    @SneakyThrows
    private static String exec(String... command) {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The exit code goes in front, so run can demand 0 and callers that expect failure can
        // read the code.
        return process.waitFor() + "\n" + output;
    }
}
