/*
 * Shared helpers for the pgBackRest job tests: they build requests from the JSON resource, send
 * them through the agent of AgentTestBase, and read JSON back out of the responses. config reads
 * and parses the resource again on every call. Each caller therefore gets its own builder and can
 * change it freely. Headers from pgHeaders carry timeline 1 and cluster 1, matching the 1/1 in
 * CONFIG_DIR. backup chains the request, the awaited response and details, which parses
 * backupInfoDetails.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupConfigParam;
import ADBM.agent.BackupType;
import ADBM.agent.Stanza;
import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * The pgbackrest jobs run with the config of src/test/resources/pgbackrest/apply-config.json
 * (timeline 1, backup config 1), whose stanzas are the ones the cluster stand-in archives its WAL to.
 */
abstract class PgBackRestTestBase extends AgentTestBase {
    /**
     * Root under the user's home where the agent's pgBackRest files are looked for. Both
     * subclasses resolve their paths from here.
     */
    protected static final Path CONFIG_ROOT = Path.of(System.getProperty("user.home"), "adbm-agent", "pgbackrest");
    /**
     * Subdirectory named by timeline 1 and then backup config 1.
     */
    protected static final Path CONFIG_DIR = CONFIG_ROOT.resolve("pgbackrest_conf/1/1");

    protected static Headers pgHeaders(String operationId, Integer... segmentIds) {
        // The segment ids go into the headers of AgentTestBase, and timeline and cluster are then
        // set to 1 on top of them.
        return headers(operationId, segmentIds).toBuilder().setTimelineId(1).setClusterId(1).build();
    }

    @SneakyThrows
    protected static ApplyBackupConfigRequest.Builder config() {
        // Read as a classpath resource on every call. @SneakyThrows lets the IOException escape
        // unchecked. A missing resource yields a null stream, and readAllBytes then throws a
        // NullPointerException.
        String json = new String(PgBackRestTestBase.class.getResourceAsStream("/pgbackrest/apply-config.json")
                .readAllBytes(), StandardCharsets.UTF_8);
        // The JSON is merged into a new builder, then turned back into a builder so callers can
        // still set fields.
        return ProtoUtil.<ApplyBackupConfigRequest>jsonToProtobuf(json, ApplyBackupConfigRequest.newBuilder()).toBuilder();
    }

    protected static BackupConfigParam backupConfig() {
        return config().getBackupConfigParam();
    }

    /**
     * The stanzas of the two segments, which the backups are taken of.
     */
    protected static List<Stanza> segmentStanzas() {
        // Drops every stanza with a negative segment id, such as -1, and keeps ids 0 and up.
        return config().getStanzaList().stream().filter(stanza -> stanza.getSegmentId() >= 0).collect(Collectors.toList());
    }

    protected void applyConfig(String operationId, String fastStart) {
        ApplyBackupConfigRequest.Builder config = config();
        // The headers name segments -1, 0 and 1. fastStart is placed into runOps exactly as given.
        agent.applyConfig(config.setHeaders(pgHeaders(operationId, -1, 0, 1))
                .setRunOps(config.getRunOps().toBuilder().setFastStart(fastStart))
                .build());
        // Applying the config gets a limit of 150, five times the 30 used by the file-only jobs.
        AdbmGrpcResponse response = awaitResponse(operationId, 150);
        assertTrue(response.getSuccess(), response.toString());
    }

    protected static StartBackupRequest backupRequest(String operationId, BackupType type, List<Stanza> stanzas) {
        return StartBackupRequest.newBuilder()
                .setHeaders(pgHeaders(operationId, stanzas.stream().map(Stanza::getSegmentId).toArray(Integer[]::new)))
                .setBackupConfigParam(backupConfig())
                .addAllStanza(stanzas)
                .setType(type)
                .build();
    }

    /**
     * Backs up the segments and answers the backup details the agent reports.
     */
    protected List<JsonObject> backup(String operationId, BackupType type) {
        agent.startBackup(backupRequest(operationId, type, segmentStanzas()));
        // details fails the test unless the backup succeeded.
        return details(awaitResponse(operationId, 150));
    }

    protected static List<JsonObject> details(AdbmGrpcResponse response) {
        assertTrue(response.getSuccess(), response.toString());
        // Each entry of backupInfoDetails is cast to JsonObject. An entry that is not an object
        // would throw ClassCastException.
        return new JsonObject(response.getJsonBody()).getJsonArray("backupInfoDetails").stream()
                .map(JsonObject.class::cast)
                .collect(Collectors.toList());
    }

    protected static JsonArray array(AdbmGrpcResponse response) {
        assertTrue(response.getSuccess(), response.toString());
        // The body must be a top-level JSON array.
        return new JsonArray(response.getJsonBody());
    }

    @SneakyThrows
    protected static String psql(int port, String sql) {
        // Runs psql over the socket in /tmp. ON_ERROR_STOP makes a failing statement give a
        // nonzero exit. -At prints bare unaligned rows, and -X skips the psqlrc file.
        Process process = new ProcessBuilder("/usr/lib/postgresql/15/bin/psql", "-X", "-h", "/tmp", "-p",
                String.valueOf(port), "-d", "postgres", "-v", "ON_ERROR_STOP=1", "-Atc", sql)
                .redirectErrorStream(true).start();
        // stderr is merged into stdout, so a failure message carries psql's own error text. The
        // output is read to the end before waitFor.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(process.waitFor() == 0, output);
        return output;
    }
}
