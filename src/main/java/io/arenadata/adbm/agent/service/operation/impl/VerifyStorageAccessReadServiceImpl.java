/*
 * Checks that a storage location can be read, using only the first storage in the request. For S3
 * it runs S3Client.verifyStorage on a blocking worker, with a client config built from the storage
 * parameters, the bucket, the path and a fresh test file name, and returns that result. For POSIX
 * and CIFS it runs a bash test that the path is readable and searchable, which echoes 0 or 1, and
 * answers with the command text. Every failure, including an unsupported storage type, fails the
 * future with a StorageVerificationException that carries the storage id.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.util.UUID;

import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
public class VerifyStorageAccessReadServiceImpl extends AbstractVerifyStorageAccessService {
    private static final Logger log = LoggerFactory.getLogger(VerifyStorageAccessReadServiceImpl.class);
    /**
     * Echoes 0 only when both -r and -x hold for the path, and 1 otherwise. The path is inserted
     * twice, each time inside double quotes.
     */
    private static final String COMMAND_TEMPLATE = "[ -r \"%s\" ] && [ -x \"%s\" ]  && echo 0 || echo 1";
    /**
     * A random UUID is appended to this prefix, so each S3 check uses its own object name.
     */
    private static final String TEST_FILE_NAME = "verification-storage-read-test-";

    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final S3Client s3Client;

    public VerifyStorageAccessReadServiceImpl(S3SslCertificateProperties s3SslCertificateProperties,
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
    public Future<AdbmGrpcResponse> execute(final VerifyStorageRequest request) {
        // Index 0: any further storages in the request are not checked.
        val storage = request.getStorage(0);
        val storageType = storage.getStorageType();
        val configParams = collectToMap(storage.getStorageConfigList());
        return Future.future(promise -> {
            switch (storageType) {
                case S3:
                    // Both parameter extraction and the S3 call run inside the blocking task, so
                    // an error from either one ends up in onFailure below.
                    futureExecutor.tryExecuteBlocking(() -> {
                        val s3Config = buildS3Config(configParams);
                        val bucket = extractParam(configParams, "bucket");
                        val path = extractParam(configParams, "path");
                        val fileName = TEST_FILE_NAME + UUID.randomUUID();
                        return s3Client.verifyStorage(s3Config, bucket, path, fileName);
                    }).onSuccess(result -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                            result))).onFailure(error -> {
                        val message = "S3 storage verification failed: " + error.getMessage();
                        log.error(message, error);
                        // The original error is logged with its stack trace; the caller only sees
                        // its message and the storage id.
                        promise.fail(new StorageVerificationException(message, storage.getStorageId()));
                    });
                    break;
                case POSIX:
                case CIFS:
                    val path = extractParam(configParams, "path");
                    // Escaped so that shell-special characters in the path stay literal inside the
                    // quotes. Example: a"b$c becomes a\"b\$c.
                    val escapedPath = escapeForDoubleQuotes(path);
                    val command = format(COMMAND_TEMPLATE, escapedPath, escapedPath);
                    // An exception thrown by checkBashCommandResponse fails this chain, and
                    // onFailure wraps its message together with the storage type.
                    bashCommandExecutor.execute(command)
                            .map(result -> checkBashCommandResponse(request, result, path, command))
                            .onSuccess(response -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command)))
                            .onFailure(error -> promise.fail(new StorageVerificationException(
                                    String.format("Check %s storage verification is failed: %s", storageType, error.getMessage()),
                                    storage.getStorageId())));
                    break;
                default:
                    val message = "Not supported storage type:" + storageType;
                    log.error(message);
                    promise.fail(new StorageVerificationException(message, storage.getStorageId()));
                    break;
            }
        });
    }

    @Override
    public VerifyStorageRequest.AccessType getAccessType() {
        return VerifyStorageRequest.AccessType.READ;
    }

    private AdbmGrpcResponse checkBashCommandResponse(VerifyStorageRequest request, String result, String path, String command) {
        // getDigits removes every non-digit, so output such as "0\n" parses as 0. Output with no
        // digits at all makes parseInt throw, which also fails the check.
        val exitCode = Integer.parseInt(StringUtils.getDigits(result));
        if (exitCode == 0) {
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command);
        } else {
            throw new StorageVerificationException(format("Path %s is not valid. No rights to read the repository with backups", path), request.getStorage(0).getStorageId());
        }
    }

    // Escapes characters that keep a special meaning inside a double-quoted shell string
    private static String escapeForDoubleQuotes(String value) {
        // Null is returned as it is, not turned into an empty string.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }
}
