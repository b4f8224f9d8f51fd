/*
 * Checks write access for every storage in a request while probing each distinct location only
 * once. Storages are grouped by a key made from their type and location parameters, and one probe
 * runs per group. An S3 probe runs on a blocking executor through S3Client. A POSIX or CIFS probe
 * runs a shell command that creates a uniquely named test file and then removes it. The per-group
 * futures are joined, and each group's outcome, success or failure, is copied back to every
 * storage in that group. The result list is then wrapped into a gRPC response with a JSON body.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupStorageType;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResponse;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResult;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Service for verifying write access to storages
 */
@Slf4j
@Component("verifyStorageService")
public class VerifyStorageAccessWriteServiceImpl extends AbstractVerifyStorageAccessService {

    /**
     * The 60-second timeout wraps mkdir alone. Because the steps are chained with &&, any failing
     * step falls through to echo 1, so the output is 0 only when mkdir, cd, touch and rm all
     * succeed.
     */
    private static final String POSIX_COMMAND_TEMPLATE = "timeout 60 mkdir -p %s && cd %s && touch %s && rm %s && echo 0 || echo 1";
    private static final String TEST_FILE_NAME = "verification-storage-write-test-";
    /**
     * Compared with equals against the executor's output, so only exactly "0" counts as success.
     */
    private static final String SUCCESS_RESULT = "0";

    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final S3Client s3Client;

    public VerifyStorageAccessWriteServiceImpl(S3SslCertificateProperties s3SslCertificateProperties,
                                               PgBackRestConfigurationService pgBackRestConfigurationService,
                                               BashCommandExecutor bashCommandExecutor,
                                               FutureExecutor futureExecutor,
                                               S3Client s3Client) {
        super(s3SslCertificateProperties, pgBackRestConfigurationService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.futureExecutor = futureExecutor;
        this.s3Client = s3Client;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(VerifyStorageRequest verifyStorageRequest) {
        // The outer future yields the per-storage list. The gRPC response's success flag is always
        // set to true, and each storage's own outcome is carried only in the JSON body.
        return Future
            .<List<VerifyStoragesAccessResult>>future(promise -> {
                // Storages with equal keys share one probe. For example, two POSIX storages whose
                // path is /backup form a single group.
                Map<StorageKey, List<BackupRepositoryStorage>> uniqStorages = verifyStorageRequest.getStorageList().stream()
                    .collect(Collectors.groupingBy(this::getStorageKey));

                // Copying the keys into a list gives each key a stable index i. That index, not a
                // real storage id, is passed to verifyStorage and read back below to find the
                // group again.
                List<StorageKey> storageKeys = new ArrayList<>(uniqStorages.keySet());
                List<Future<VerifyStoragesAccessResult>> responses = new ArrayList<>();
                for (int i = 0; i < storageKeys.size(); i++) {
                    StorageKey storageKey = storageKeys.get(i);
                    // Only the first storage's config params drive the probe. The other members of
                    // the group inherit its result even if their non-key params, such as
                    // credentials, differ.
                    BackupRepositoryStorage storage = uniqStorages.get(storageKey).stream()
                        .findFirst().orElseThrow(IllegalStateException::new);
                    Map<String, String> configParams = collectToMap(storage.getStorageConfigList());
                    responses.add(verifyStorage(i, storage.getStorageType(), configParams));
                }

                // join waits for every probe to finish instead of stopping at the first failure.
                // The handler ignores the composite outcome and inspects each future itself, so
                // the promise always completes with a list.
                CompositeFuture.join(Collections.unmodifiableList(responses))
                    .onComplete(event -> {
                        promise.complete(
                            responses.stream()
                                .flatMap(response -> {
                                    if (response.succeeded()) {
                                        VerifyStoragesAccessResult result = response.result();
                                        // result.getStorageId() holds the group index, which is
                                        // mapped back to the group and fanned out to every real
                                        // storage id. For example, three storages made of two
                                        // POSIX entries at /backup plus one S3 entry produce two
                                        // probes and three results.
                                        StorageKey storageKey = storageKeys.get(result.getStorageId());
                                        return uniqStorages.get(storageKey).stream()
                                            .map(storage -> new VerifyStoragesAccessResult(storage.getStorageId(), result.isSuccess(), result.getMessage()));
                                    } else {
                                        // This cast relies on the recover step in verifyStorage,
                                        // which turns every failure into a
                                        // StorageVerificationException carrying the group index.
                                        StorageVerificationException cause = (StorageVerificationException) response.cause();
                                        StorageKey storageKey = storageKeys.get(cause.getStorageId());
                                        return uniqStorages.get(storageKey).stream()
                                            .map(storage -> new VerifyStoragesAccessResult(storage.getStorageId(), false, cause.getMessage()));
                                    }
                                })
                                .collect(Collectors.toList())
                        );
                    });
            })
            .map(result -> AdbmGrpcResponse.newBuilder()
                .setHeaders(verifyStorageRequest.getHeaders())
                .setSuccess(true)
                .setJsonBody(JsonObject.mapFrom(new VerifyStoragesAccessResponse(result)).encode())
                .build());
    }

    /**
     * The storageId argument is echoed into the result or into the exception; it is never used to
     * look anything up. On success, the message is the S3 client's return value or the shell
     * command that was run.
     */
    public Future<VerifyStoragesAccessResult> verifyStorage(int storageId, BackupStorageType storageType, Map<String, String> configParams) {
        return Future.<VerifyStoragesAccessResult>future(promise -> {
            // The random UUID suffix keeps probes that run at the same time in one directory from
            // touching and removing each other's file.
            String fileName = TEST_FILE_NAME + UUID.randomUUID();
            switch (storageType) {
                case S3:
                    // The S3 call blocks, so it runs off the event loop. Errors from building the
                    // config or reading params inside this block also end in onFailure.
                    futureExecutor.tryExecuteBlocking(() -> {
                        S3Config s3Config = buildS3Config(configParams);
                        String bucket = extractParam(configParams, "bucket");
                        String path = extractParam(configParams, "path");
                        return s3Client.verifyStorage(s3Config, bucket, path, fileName);
                    })
                        .onSuccess(command -> promise.complete(new VerifyStoragesAccessResult(storageId, true, command)))
                        .onFailure(error -> {
                            String message = "S3 storage verification failed: " + error.getMessage();
                            log.error(message, error);
                            promise.fail(new StorageVerificationException(message, storageId));
                        });
                    break;
                case POSIX:
                    String pathPosix = extractParam(configParams, "path");
                    // Quoting keeps spaces and shell metacharacters in the path as a single
                    // argument. The file name is left unquoted because it is only the fixed prefix
                    // plus a UUID.
                    String quotedPathPosix = shellQuote(pathPosix);
                    String posixCommand = String.format(POSIX_COMMAND_TEMPLATE, quotedPathPosix, quotedPathPosix, fileName, fileName);
                    bashCommandExecutor.execute(posixCommand)
                        .map(result -> {
                            if (SUCCESS_RESULT.equals(result)) {
                                return new VerifyStoragesAccessResult(storageId, true, posixCommand);
                            }
                            // Throwing inside map fails the mapped future with this exception, and
                            // onComplete(promise) then passes that failure on.
                            log.error("Verify posix storage got an unexpected result, command: {} result: {}", posixCommand, result);
                            throw new StorageVerificationException(
                                String.format("Posix storage verification failed path: %s", pathPosix),
                                storageId);
                        })
                        .onComplete(promise);
                    break;
                case CIFS:
                    String pathCifs = extractParam(configParams, "path");
                    String quotedPathCifs = shellQuote(pathCifs);
                    String cifsCommand = String.format(POSIX_COMMAND_TEMPLATE, quotedPathCifs, quotedPathCifs, fileName, fileName);
                    bashCommandExecutor.execute(cifsCommand)
                        .map(result -> {
                            if (SUCCESS_RESULT.equals(result)) {
                                return new VerifyStoragesAccessResult(storageId, true, cifsCommand);
                            }
                            // Same probe as POSIX; the failure message names CIFS, and nothing is
                            // logged on this branch.
                            throw new StorageVerificationException(
                                String.format("CIFS storage verification failed path: %s", pathCifs),
                                storageId);
                        })
                        .onComplete(promise);
                    break;
                // execute never reaches this branch, because getStorageKey already throws for such
                // types while grouping. It applies only when verifyStorage is called directly.
                default:
                    String message = "Not supported storage type:" + storageType;
                    log.error(message);
                    promise.fail(new StorageVerificationException(message, storageId));
            }
        })
            // Any other error, such as a failed bash command, fails with this storageId too.
            .recover(error -> Future.failedFuture(error instanceof StorageVerificationException ? error
                : new StorageVerificationException(error.getMessage(), storageId)));
    }

    /**
     * Quotes a value for the shell as Utils.shellQuote does; a null value stays null.
     */
    private static String shellQuote(String value) {
        return value == null ? null : Utils.shellQuote(value);
    }

    @Override
    public VerifyStorageRequest.AccessType getAccessType() {
        // Reports WRITE as the access type this service verifies.
        return VerifyStorageRequest.AccessType.WRITE;
    }

    /**
     * S3 keys combine type, path, endpoint and bucket; POSIX and CIFS keys combine type and path.
     * Including the type name keeps a POSIX storage and a CIFS storage with the same path in
     * separate groups.
     */
    private StorageKey getStorageKey(BackupRepositoryStorage storage) {
        BackupStorageType storageType = storage.getStorageType();
        Map<String, String> configParams = collectToMap(storage.getStorageConfigList());

        String path = extractParam(configParams, "path");
        switch (storageType) {
            case S3:
                String endpoint = extractParam(configParams, "endpoint");
                String bucket = extractParam(configParams, "bucket");
                return new StorageKey(storageType.name(), path, endpoint, bucket);
            case POSIX:
            case CIFS:
                return new StorageKey(storageType.name(), path);
            default:
                String message = "Not supported storage type:" + storageType;
                log.error(message);
                // Thrown during grouping in execute, so one unsupported storage stops the whole
                // request rather than failing a single entry.
                throw new StorageVerificationException(message, storage.getStorageId());
        }
    }

    /**
     * Wraps a String array so it can serve as a map key. Arrays compare by identity, so equals and
     * hashCode go through Arrays.equals and Arrays.hashCode, under which null elements are equal
     * to each other. copyOf stops later changes to the caller's array from altering a key that is
     * already in a map.
     */
    @ToString
    private static class StorageKey {
        private final String[] data;

        public StorageKey(String... data) {
            this.data = Arrays.copyOf(data, data.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StorageKey that = (StorageKey) o;
            return Arrays.equals(data, that.data);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }
    }
}
