/*
 * Runs pgBackRest backup jobs through the agent on two segments, with one shared set of backups.
 * Before any test, the config is applied and a full backup and then an incremental backup are
 * taken, and each segment's label is kept in full and incr. The tests then take a differential
 * backup, block a conflicting backup start, list, verify, find a restore point and expire a set,
 * all using those labels. The expire test removes only segment 1's incremental set, which no other
 * test reads, so the tests do not depend on their run order.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.BackupInfoSet;
import ADBM.agent.BackupType;
import ADBM.agent.CleanUpStanza;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetBackupInfoStanza;
import ADBM.agent.SegmentBackup;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.agent.VerifyBackupRequest;
import ADBM.agent.VerifyBackupSet;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The jobs over backup sets, on a full and an incremental backup of both segments.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BackupJobsTest extends PgBackRestTestBase {
    /**
     * The tests treat index 0 and 1 as segments 0 and 1; the verify test's segmentId check relies
     * on this.
     */
    private final List<Stanza> stanzas = segmentStanzas();
    /**
     * Maps segment id to backup label; filled once in backUp and only read afterwards.
     */
    private Map<Integer, String> full;
    private Map<Integer, String> incr;
    /**
     * Used to plant an in-flight request, so no real backup has to be running for the refusal
     * test.
     */
    @Autowired
    private CacheMessageService<String, MessageContext<String>> cache;

    /**
     * PER_CLASS lets this non-static method fill the instance fields that every test then reads.
     * The full backup must come first, because an incremental backup needs an earlier backup to
     * build on.
     */
    @BeforeAll
    void backUp() {
        applyConfig("backup-jobs-apply", "y");
        full = label(backup("backup-jobs-full", BackupType.FULL), "full");
        incr = label(backup("backup-jobs-incr", BackupType.INCR), "incr");
    }

    /**
     * The label of each segment's backup, all of the type given.
     */
    private static Map<Integer, String> label(List<JsonObject> details, String type) {
        // Fails with the whole details list as the message when any segment reports another backup
        // type.
        assertTrue(details.stream().allMatch(d -> type.equals(d.getString("type"))), details.toString());
        // Collectors.toMap throws on a duplicate key, so two details for one segment fail here and
        // are not silently merged.
        Map<Integer, String> labels = details.stream()
                .collect(Collectors.toMap(d -> d.getInteger("segmentId"), d -> d.getString("backupName")));
        // Requires exactly segments 0 and 1, no more and no fewer.
        assertEquals(Set.of(0, 1), labels.keySet(), details.toString());
        return labels;
    }

    @Test
    void differentialBackupFollowsTheFullOne() {
        List<JsonObject> details = backup("backup-jobs-diff", BackupType.DIFF);

        Map<Integer, String> diff = label(details, "diff");
        // A pgBackRest differential label starts with its full backup's label followed by "_".
        assertTrue(diff.get(0).startsWith(full.get(0) + "_"), diff.toString());
        // The prior of each segment's differential set must be that segment's full backup, not the
        // later incremental one.
        assertTrue(details.stream().allMatch(d -> full.get(d.getInteger("segmentId")).equals(d.getString("prior"))),
                details.toString());
    }

    /**
     * A request for the whole operation (no stanzas) still in flight keeps a backup of one of its
     * stanzas from starting under its operationId.
     */
    @Test
    void backupOfAStanzaIsRefusedWhileTheWholeOperationRuns() {
        // The planted context uses the same operationId as the backup started below, and its
        // single request carries an empty stanza set.
        cache.put("backup-jobs-whole", new MessageContext<>("backup-jobs-whole", AgentOperation.START_BINARY_BACKUP.getName(),
                new HashSet<>(List.of(new MessageRequest<>("backup-jobs-whole-first", "{}", "{}", Set.of())))));
        // Asks for a backup of stanza 0 only, so the conflict must come from the whole-operation
        // entry in the cache.
        agent.startBackup(backupRequest("backup-jobs-whole", BackupType.INCR, List.of(stanzas.get(0))));

        AdbmGrpcResponse response = awaitResponse("backup-jobs-whole", 150);
        assertFalse(response.getSuccess(), response.toString());
        // Only a substring of the first error is checked, so the rest of its wording may change.
        assertTrue(response.getError(0).getMessage().contains("is already running"), response.toString());
    }

    @Test
    void backupInfoListsTheRequestedSetOrAllSets() {
        // Both stanzas are queried, but only segment 0 gets a backup-set filter, so segment 1
        // shows the unfiltered case.
        agent.getBackupInfo(GetBackupInfoRequest.newBuilder()
                .setHeaders(pgHeaders("backup-jobs-info", 0, 1))
                .addAllStanza(stanzas.stream().map(stanza -> GetBackupInfoStanza.newBuilder()
                        .setName(stanza.getName()).setSegmentId(stanza.getSegmentId()).setPrefix(stanza.getPrefix())
                        .setBackupConfigParam(backupConfig()).build()).collect(Collectors.toList()))
                .addBackupInfoSet(BackupInfoSet.newBuilder().setSegmentId(0).setBackupSet(incr.get(0)))
                .build());

        List<JsonObject> details = details(awaitResponse("backup-jobs-info", 60));
        // The filter narrows segment 0 to exactly its incremental label.
        assertEquals(List.of(incr.get(0)), names(details, 0));
        // With no filter, segment 1 lists every set, so it must at least contain the full backup.
        assertTrue(names(details, 1).contains(full.get(1)), details.toString());
    }

    @Test
    void verifiedBackupSetsAreValid() {
        // Verifies the incremental set on segment 0 and the full set on segment 1, so both backup
        // types are checked.
        agent.verifyBackup(VerifyBackupRequest.newBuilder()
                .setHeaders(pgHeaders("backup-jobs-verify", 0, 1))
                .addVerifyBackupSet(verifySet(stanzas.get(0), incr.get(0)))
                .addVerifyBackupSet(verifySet(stanzas.get(1), full.get(1)))
                .build());

        JsonArray results = array(awaitResponse("backup-jobs-verify", 120));
        assertEquals(2, results.size(), results.encode());
        // Results are expected in segment order, so index i must carry segmentId i.
        for (int i = 0; i < 2; i++) {
            JsonObject result = results.getJsonObject(i);
            assertEquals(i, result.getInteger("segmentId"));
            assertEquals(i == 0 ? incr.get(0) : full.get(1), result.getString("backupName"));
            assertEquals("valid", result.getString("status"), result.encode());
            // A file count above zero keeps a "valid" status from passing on an empty check.
            assertTrue(result.getLong("totalFilesChecked") > 0, result.encode());
        }
    }

    @Test
    void restorePointCreatedAfterTheBackupIsFound() {
        // The doubled quote escapes the name inside the SQL literal. pg_switch_wal closes the
        // current WAL file, so the file holding the restore point can be archived.
        psql(6002, "select pg_create_restore_point('backup jobs rp''s'), pg_switch_wal()");
        // The same restore point is created on the second primary, so both segments have it.
        psql(6003, "select pg_create_restore_point('backup jobs rp''s'), pg_switch_wal()");

        agent.verifyRestorePoint(VerifyRestorePointRequest.newBuilder()
                .setHeaders(pgHeaders("backup-jobs-restore-point", 0, 1))
                .setBackupConfigParam(backupConfig())
                .addAllSegmentBackupNames(stanzas.stream()
                        .map(stanza -> SegmentBackupInfo.newBuilder().setStanza(stanza)
                                .setBackupName(full.get(stanza.getSegmentId())).build())
                        .collect(Collectors.toList()))
                .setRestorePointName("backup jobs rp's")
                .build());

        AdbmGrpcResponse response = awaitResponse("backup-jobs-restore-point", 120);
        assertTrue(response.getSuccess(), response.toString());
        // One command is expected for each of the two segments.
        assertEquals(2, response.getCommandsCount());
    }

    @Test
    void expiredSetLeavesTheRepository() {
        Stanza seg1 = stanzas.get(1);
        // Only segment 1 is named, in the headers and in the stanza, and only its incremental set
        // is expired.
        agent.cleanupBackup(CleanupBackupRequest.newBuilder()
                .setHeaders(pgHeaders("backup-jobs-cleanup", 1))
                .addStanza(CleanUpStanza.newBuilder().setName(seg1.getName()).setSegmentId(1).setTimelineId(1)
                        .setBackupConfigParam(backupConfig()))
                .addSegmentBackup(SegmentBackup.newBuilder().setSegmentName(seg1.getName()).addBackupName(incr.get(1)))
                .build());

        AdbmGrpcResponse response = awaitResponse("backup-jobs-cleanup", 60);
        assertTrue(response.getSuccess(), response.toString());
        // The result is read from pgbackrest's own output, not from the agent's response.
        String info = info(seg1.getName());
        assertFalse(info.contains(incr.get(1)), info);
        // The full set must stay, so the expiry removed only the named set.
        assertTrue(info.contains(full.get(1)), info);
    }

    /**
     * Runs pgbackrest info directly with the tests' config file. Stdout is read to the end before
     * waitFor so a full pipe cannot block the process, and a non-zero exit fails with the output
     * as the message.
     */
    @SneakyThrows
    private static String info(String stanza) {
        Process process = new ProcessBuilder("/usr/bin/pgbackrest", "--config=" + CONFIG_DIR.resolve("pgbackrest.conf"),
                "--stanza=" + stanza, "--output=json", "info").start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * Keeps response order and may return duplicates or an empty list; callers compare or search
     * the result.
     */
    private static List<String> names(List<JsonObject> details, int segmentId) {
        return details.stream()
                .filter(d -> d.getInteger("segmentId") == segmentId)
                .map(d -> d.getString("backupName"))
                .collect(Collectors.toList());
    }

    /**
     * Builds a verify entry from the stanza's name and segment id, with the shared backup config.
     */
    private static VerifyBackupSet verifySet(Stanza stanza, String backupName) {
        return VerifyBackupSet.newBuilder()
                .setStanzaName(stanza.getName())
                .setSegmentId(stanza.getSegmentId())
                .setBackupName(backupName)
                .setBackupConfigParam(backupConfig())
                .build();
    }
}
