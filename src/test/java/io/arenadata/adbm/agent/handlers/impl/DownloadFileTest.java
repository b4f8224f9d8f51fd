/*
 * Drives the agent's log download. A request over a directory of logs with different ages must
 * deliver newest.log, which is over 2 MiB, and older.log whole. Publishing a missing file must
 * finish quickly.
 */
package io.arenadata.adbm.agent.handlers.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ADBM.common.FileRequest;

import io.arenadata.adbm.agent.AgentTestBase;
import io.arenadata.adbm.agent.dto.FileInfo;
import io.arenadata.adbm.agent.grpc.AdbmGrpcFileUploadPublisher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DownloadFileTest extends AgentTestBase {

    @Autowired
    private AdbmGrpcFileUploadPublisher publisher;

    @Test
    void newestLogFilesReachTheManagerWhole() throws Exception {
        // A fresh directory under target for each run, so files from earlier runs cannot be picked
        // up; the request names its parent.
        Path log = Files.createDirectories(Path.of("target", "download-" + UUID.randomUUID(), "log").toAbsolutePath());
        // Just over 2 MiB of fixed-seed random bytes, so a truncated or reordered transfer fails
        // assertArrayEquals.
        byte[] newest = new byte[2 * 1024 * 1024 + 100];
        new Random(1).nextBytes(newest);
        Files.write(log.resolve("newest.log"), newest);
        Files.writeString(log.resolve("older.log"), "older");
        // Modification times order the logs: older is one minute back and oldest is at the epoch.
        Files.setLastModifiedTime(log.resolve("older.log"), FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        Files.writeString(log.resolve("oldest.log"), "oldest");
        Files.setLastModifiedTime(log.resolve("oldest.log"), FileTime.fromMillis(0));
        // A non-.log file in the same directory.
        Files.writeString(log.resolve("notes.txt"), "not a log");

        agent.downloadAgentFile(FileRequest.newBuilder()
                .setHeaders(headers("download", 0))
                .setDataDir(log.getParent().toString())
                .setLogCount(1)
                .build());

        Map.Entry<String, byte[]> first = awaitFile("download", 60);
        Map.Entry<String, byte[]> second = awaitFile("download", 60);
        // Map.ofEntries throws on a duplicate key, so receiving the same file twice fails here.
        Map<String, byte[]> files = Map.ofEntries(first, second);
        assertArrayEquals(newest, files.get("newest.log"));
        assertEquals("older", new String(files.get("older.log")));
    }

    /**
     * An upload of a missing file (startup.log is always asked for) ends at once and succeeds, well
     * within the breaker's timeout, so the breaker neither retries it nor counts it as a failure.
     */
    @Test
    void missingFileEndsItsUploadAtOnce() throws Exception {
        // get fails on an error result or if the upload takes more than 5 seconds.
        publisher.publish(FileInfo.builder().filePath("target/no-such-dir/startup.log").headers(headers("missing", 0)).build())
                .toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }
}
