/*
 * Collects database log files from a segment's data directory and uploads each one through
 * AdbmGrpcFileUploadPublisher, without replying to the event-bus message. The request headers are
 * required and are placed in every FileInfo, so each upload carries them. Listing, sorting and
 * publishing run inside FutureExecutor.tryExecuteBlocking, and the outcome is only logged. The log
 * directory depends on CompatibilityProperties: pg_log for GP6, log otherwise.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.common.FileRequest;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dto.FileInfo;
import io.arenadata.adbm.agent.grpc.AdbmGrpcFileUploadPublisher;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DownloadFileHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(DownloadFileHandler.class);
    /**
     * Name of the file added to every upload set after the newest logs have been chosen.
     */
    protected static final String STARTUP_LOG = "startup.log";

    private final FutureExecutor futureExecutor;
    private final AdbmGrpcFileUploadPublisher fileUploadPublisher;
    private final CompatibilityProperties compatibilityProperties;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    public DownloadFileHandler(FutureExecutor futureExecutor,
                               final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                               AdbmGrpcFileUploadPublisher fileUploadPublisher,
                               CompatibilityProperties compatibilityProperties,
                               PgBackRestConfigurationService pgBackRestConfigurationService) {
        this.futureExecutor = futureExecutor;
        this.fileUploadPublisher = fileUploadPublisher;
        this.compatibilityProperties = compatibilityProperties;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
    }

    @Override
    public void handle(Message<String> message) {
        // Missing headers throw here, on the calling thread, before any blocking work is
        // scheduled; an exception from parsing the body also propagates out of handle, since
        // neither step is wrapped in a try.
        Headers headers = getHeaders(message.headers())
                .orElseThrow(() -> new IllegalArgumentException("No headers provided"));
        FileRequest fileRequest = ProtoUtil.jsonToProtobuf(message.body(), FileRequest.newBuilder());
        // For example, dataDir /data/seg0 with isGp6 true gives /data/seg0/pg_log, and with isGp6
        // false gives /data/seg0/log.
        Path pgLogPath = Paths.get(fileRequest.getDataDir()).resolve(compatibilityProperties.isGp6() ? "pg_log" : "log");
        futureExecutor.tryExecuteBlocking(() -> {
            // try-with-resources closes the directory stream once the upload futures have been
            // collected; if the directory cannot be listed, Files.list throws IOException out of
            // this lambda and nothing is uploaded.
            try (Stream<Path> list = Files.list(pgLogPath)) {
                // newest log files first, plus the startup log
                Stream<Path> logs = list
                        .filter(path -> FilenameUtils.getExtension(path.getFileName().toString())
                                .equalsIgnoreCase("log"))
                        .sorted(Comparator.comparing((Path path) -> {
                            // A file whose timestamp cannot be read is treated as modified at the
                            // epoch, so after reversal it sorts last and is the first to be cut by
                            // limit.
                            try {
                                return Files.getLastModifiedTime(path);
                            } catch (IOException e) {
                                return FileTime.fromMillis(0);
                            }
                        }).reversed())
                        .limit(fileRequest.getLogCount() + 1);

                // Collecting to a list forces the lazy stream to run, so publish is called for
                // every path while the directory stream is still open.
                List<Future<Void>> futures = Stream.concat(logs, Stream.of(pgLogPath.resolve(DownloadFileHandler.STARTUP_LOG)))
                        .map(path -> FileInfo.builder().filePath(path.toString()).headers(headers).build())
                        .map(fileUploadPublisher::publish)
                        .collect(Collectors.toList());

                // Future.join waits for every upload to finish, even after one has failed, and
                // fails if any of them failed.
                return Future.join(futures);
            }
        })
                .compose(uploads -> uploads)
                .onSuccess(future -> log.info("All files are downloaded successfully"))
                .onFailure(ex -> log.error("Couldn't download all files: {}", ex.getMessage(), ex));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.DOWNLOAD_FILE;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
