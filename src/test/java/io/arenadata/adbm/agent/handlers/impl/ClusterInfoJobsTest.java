/*
 * Exercises the agent's cluster information calls against a running cluster: segment
 * configuration, cluster info by SQL and by shell, databases, a pg setting, and the storage used
 * by a POSIX repository. It also covers command execution by type, with its exit codes, timeout
 * and repeated server-ended sessions. Calls without headers return a Vert.x Future that await
 * blocks on for up to 30 seconds. Calls with headers are read back by operation id through
 * awaitResponse.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ADBM.agent.AdbSegmentConfiguration;
import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupStorageType;
import ADBM.agent.ClusterInfoRequest;
import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.ClusterStatus;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetPgSettingRequest;
import ADBM.agent.GetStorageInfoRequest;
import ADBM.agent.GetStorageInfoResponse;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.grpc.StatusRuntimeException;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.protobuf.Empty;
import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The cluster information jobs against the cluster stand-in (coordinator 6000, primaries 6002 and
 * 6003, mirror of seg0 on 6004).
 */
class ClusterInfoJobsTest extends AgentTestBase {

    /**
     * Called directly in one test so that its CommandExecutorException arrives without a gRPC
     * wrapper.
     */
    @Autowired
    BashCommandExecutor bashCommandExecutor;

    @Test
    void segmentConfigurationListsEveryInstance() {
        AdbSegmentConfigurationResponse response = await(agent.getAdbSegmentConfigurations(Empty.getDefaultInstance()));
        // List equality also checks order: by content, with the primary before the mirror within
        // content 0.
        assertEquals(List.of("-1 p 6000", "0 p 6002", "0 m 6004", "1 p 6003"), response.getConfigurationList().stream()
                .map(c -> c.getContent() + " " + c.getRole() + " " + c.getPort())
                .collect(Collectors.toList()));
        // Index 3 is segment 1's primary in the order asserted above.
        AdbSegmentConfiguration seg1 = response.getConfiguration(3);
        assertEquals("/home/gpadmin/cluster/primary/gpseg1", seg1.getDatadir());
    }

    @Test
    void clusterInfoBySqlAndByShell() {
        ClusterInfoResponse bySql = await(agent.getClusterInfo(ClusterInfoRequest.newBuilder().setType(CommandType.SQL).build()));
        // The SQL path reports the server's version string, while the shell path below reports
        // another form, so each has its own assertion.
        assertTrue(bySql.getVersion().startsWith("PostgreSQL 15"), bySql.getVersion());
        assertTrue(bySql.getStartTime() > 0);
        assertEquals(ClusterStatus.CLUSTER_UP, bySql.getStatus());

        ClusterInfoResponse byShell = await(agent.getClusterInfo(ClusterInfoRequest.newBuilder().setType(CommandType.BASH).build()));
        assertEquals("6.27.1", byShell.getVersion());
        assertEquals(ClusterStatus.CLUSTER_UP, byShell.getStatus());
    }

    @Test
    void databasesAreListed() {
        List<String> databases = await(agent.getDatabases(Empty.getDefaultInstance())).getDatabaseList();
        assertTrue(databases.containsAll(List.of("postgres", "template0", "template1")), databases.toString());
    }

    @Test
    void pgSettingByNameAndUnknownName() {
        // The setting's value comes back as text.
        assertEquals("30", await(agent.getPgSetting(GetPgSettingRequest.newBuilder()
                .setName("gp_fts_mark_mirror_down_grace_period").build())).getValue());
        // The failed future makes get throw an ExecutionException that wraps the gRPC error.
        ExecutionException error = assertThrows(ExecutionException.class, () -> agent.getPgSetting(
                GetPgSettingRequest.newBuilder().setName("no_such_setting").build())
                .toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS));
        // INTERNAL status with the text of an empty Optional's get, so the lookup's empty result
        // reaches the caller as is.
        assertEquals("INTERNAL: No value present", error.getCause().getMessage());
        assertTrue(error.getCause() instanceof StatusRuntimeException);
    }

    @Test
    void storageInfoOfPosixRepository(@TempDir Path repo) throws Exception {
        // Layout: s1 has 100,000 archive bytes and 50,000 backup bytes, and s2 has 30,000 backup
        // bytes.
        Files.createDirectories(repo.resolve("s1/archive"));
        Files.createDirectories(repo.resolve("s1/backup"));
        Files.createDirectories(repo.resolve("s2/backup"));
        Files.write(repo.resolve("s1/archive/a"), new byte[100_000]);
        Files.write(repo.resolve("s1/backup/b"), new byte[50_000]);
        Files.write(repo.resolve("s2/backup/c"), new byte[30_000]);

        GetStorageInfoResponse response = await(agent.getStorageInfo(GetStorageInfoRequest.newBuilder()
                .setStorageType(BackupStorageType.POSIX)
                .addStorageConfig(BackupRepositoryStorageConfigParam.newBuilder().setName("path").setValue(repo.toString()))
                .build()));
        assertTrue(response.getAvailable());
        assertTrue(response.getTotalSize() > response.getUsedSize() && response.getUsedSize() > 0);
        // du counts whole blocks, and each directory's own block
        assertTrue(response.getArchive() >= 100_000 && response.getArchive() < 120_000, "archive " + response.getArchive());
        // Backup is summed over both stanzas: 50,000 + 30,000 = 80,000, plus block rounding.
        assertTrue(response.getBackup() >= 80_000 && response.getBackup() < 100_000, "backup " + response.getBackup());
    }

    @Test
    void executeCommandPicksTheExecutorOfItsType() {
        // Each SQL command's rows become one inner list under "rows", in command order.
        agent.executeCommand(CommandRequest.newBuilder()
                .setHeaders(headers("execute-sql", 0))
                .setType(CommandType.SQL)
                .addCommand("select 1 as one")
                .addCommand("select port from gp_segment_configuration where content = 1")
                .build());
        AdbmGrpcResponse response = awaitResponse("execute-sql", 30);
        assertTrue(response.getSuccess());
        // JsonObject equality compares the parsed values, so key order and spacing in the body do
        // not matter.
        assertEquals(new JsonObject("{\"rows\":[[{\"one\":1}],[{\"port\":6003}]]}"), new JsonObject(response.getJsonBody()));
    }

    /**
     * The session of each request ends on the server while its large result is read, so the probe
     * before its last command fails: more such requests than the pool holds still leave it usable.
     */
    @Test
    void executeSqlAfterTheServerEndedTheSession() {
        // Each round gets its own operation id so responses cannot mix; idle_session_timeout is in
        // milliseconds, so 20 ends the session almost at once.
        for (int i = 0; i < 8; i++) {
            agent.executeCommand(CommandRequest.newBuilder()
                    .setHeaders(headers("execute-sql-ended-" + i, -1))
                    .setType(CommandType.SQL)
                    .addCommand("set idle_session_timeout = 20")
                    .addCommand("select g from generate_series(1, 250000) g")
                    .addCommand("select 1 as one")
                    .build());
            AdbmGrpcResponse response = awaitResponse("execute-sql-ended-" + i, 30);
            assertTrue(response.getSuccess(), response.toString());
        }
    }

    @Test
    void executeCommandFailsOnExitCodeNotIgnored() {
        // Only exit code 2 is ignored, so exit 3 still fails the request.
        agent.executeCommand(CommandRequest.newBuilder()
                .setHeaders(headers("execute-bash", 0, 1))
                .setType(CommandType.BASH)
                .addCommand("echo one")
                .addCommand("exit 3")
                .setIgnoreExitCodeParam(ADBM.agent.IgnoreExitCodesParam.newBuilder().addCodes(2))
                .build());
        AdbmGrpcResponse response = awaitResponse("execute-bash", 30);
        assertFalse(response.getSuccess());
        assertEquals(2, response.getErrorCount());
        // The commands run as one shell line joined with "; ", so the output of echo one shows up
        // in the error message.
        assertEquals("Bash command: echo one; exit 3 Exception: one ", response.getError(0).getMessage());
    }

    /**
     * The timeout ends a command that keeps its output open: the call fails well before the
     * command's own end, without its output being read to the end first.
     */
    @Test
    void executeCommandTimeoutEndsACommandThatKeepsItsOutputOpen() {
        // The 1,000 ms timeout is far below the 60-second sleep, and the 20-second bound shows the
        // call did not wait for the command to end.
        long start = System.currentTimeMillis();
        agent.executeCommand(CommandRequest.newBuilder()
                .setHeaders(headers("execute-timeout", 0))
                .setType(CommandType.BASH)
                .addCommand("sleep 60; echo late")
                .setTimeoutMs(1000)
                .build());
        AdbmGrpcResponse response = awaitResponse("execute-timeout", 30);
        assertFalse(response.getSuccess());
        assertTrue(System.currentTimeMillis() - start < 20_000);
    }

    /**
     * A failed command's own exit code (3 here, not a general 1) reaches the caller.
     */
    @Test
    void failedCommandKeepsItsExitCode() {
        // No headers are needed for a direct call; get unwraps nothing, so getCause gives the
        // executor's own exception.
        Throwable error = assertThrows(ExecutionException.class, () -> bashCommandExecutor.execute(CommandRequest.newBuilder()
                .addCommand("exit 3").build()).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS)).getCause();
        assertEquals(3, ((CommandExecutorException) error).getCode());
    }

    @SneakyThrows
    static <T> T await(Future<T> future) {
        return future.toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }
}
