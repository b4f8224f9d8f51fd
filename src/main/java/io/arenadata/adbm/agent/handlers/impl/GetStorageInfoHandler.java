/*
 * Fills a GetStorageInfoResponse for a backup repository, using the name-to-value config params
 * sent with the request. S3 storage is measured through S3Client directory sizes. Every other
 * storage type runs three shell commands through BashCommandExecutor: findmnt for availability, df
 * for filesystem size, and find with du for the archive and backup sizes. awk shapes each
 * command's output into JSON, which is decoded into DTOs. Each step writes its own fields into the
 * shared builder, logs its own errors and swallows them, so the reply is still sent with the
 * failed step's fields left unset.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupStorageType;
import ADBM.agent.GetStorageInfoRequest;
import ADBM.agent.GetStorageInfoResponse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.FsAvailabilityProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.dto.FsCheckResult;
import io.arenadata.adbm.agent.dto.FsSizeResult;
import io.arenadata.adbm.agent.dto.FsStorageSizeResult;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.Json;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GetStorageInfoHandler implements ServiceHandler<GetStorageInfoRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetStorageInfoHandler.class);

    /**
     * Directory-name markers. The filesystem path matches them as name suffixes, and the S3 path
     * matches them as key substrings.
     */
    protected static final String ARCHIVE = "archive";
    protected static final String BACKUP = "backup";

    private final BashCommandExecutor bashCommandExecutor;
    private final ObjectMapper jsonMapper;
    private final S3Client s3Client;
    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final FsAvailabilityProperties fsAvailabilityProperties;

    @Override
    public void handle(Message<GetStorageInfoRequest> message) {
        var storageRequest = message.body();
        // toMap throws IllegalStateException when two params share a name. handle has no try, so
        // such a request ends without any reply.
        var paramMap = storageRequest.getStorageConfigList().stream()
                .collect(Collectors.toMap(BackupRepositoryStorageConfigParam::getName, BackupRepositoryStorageConfigParam::getValue));
        var responseBuilder = GetStorageInfoResponse.newBuilder();
        // Only S3 takes this branch. Every other storage type is treated as a mounted filesystem
        // at the "path" param.
        if (storageRequest.getStorageType() == BackupStorageType.S3) {
            getS3Sizes(paramMap, responseBuilder);
        } else {
            // The size steps run even when this check marks the path unavailable, so sizes may
            // still be reported for a local directory.
            checkAvailability(paramMap, responseBuilder);
            getStorageSizes(paramMap, responseBuilder);
            getRepositorySizes(paramMap, responseBuilder);
        }

        message.reply(responseBuilder.build());
    }

    private void checkAvailability(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        // Starts true, so with the check turned off in properties the path is reported available
        // without running any command.
        boolean fsAvailable = true;
        if (fsAvailabilityProperties.isCheckFsAvailability()) {
            try {
                // findmnt resolves the mount holding the path, and awk prints its type, source and
                // target as one JSON object. The doubled %% survive formatted() as single % for
                // awk's printf.
                var result = bashCommandExecutor.run("""
                        findmnt --target "%s" --noheadings --output FSTYPE,SOURCE,TARGET | awk '{ printf("{\\"type\\": \\"%%s\\", \\"source\\": \\"%%s\\", \\"target\\": \\"%%s\\"}", $1, $2, $3)}'"""
                        .formatted(escapeForDoubleQuotes(paramMap.get("path"))));
                if (!StringUtils.isBlank(result)) {
                    var fsResult = Json.decodeValue(result, FsCheckResult.class);
                    // Only a configured network filesystem type counts as available. For example,
                    // a path on ext4 when the list holds only nfs is reported unavailable, with a
                    // warning.
                    if (!fsAvailabilityProperties.getNetworkFsTypes().contains(fsResult.getType())) {
                        fsAvailable = false;
                        log.warn("Network mountpoint {} unavailable, instead found fs with type {}, source {} and target {}",
                                paramMap.get("path"),
                                fsResult.getType(),
                                fsResult.getSource(),
                                fsResult.getTarget());
                    }
                } else {
                    // Empty output, for example when findmnt finds no mount, is also reported as
                    // unavailable.
                    fsAvailable = false;
                }
            } catch (Exception e) {
                var message = "Couldn't check fs availability for path %s: %s"
                        .formatted(paramMap.get("path"), e.getMessage());
                log.error(message, e);
                fsAvailable = false;
            }
        }

        responseBuilder.setAvailable(fsAvailable);
    }

    private void getStorageSizes(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        try {
            // df -B1 reports byte counts. NR==2 skips the header row, $2 is the total size and $3
            // the used size. timeout 60 limits how long the command can block.
            var result = bashCommandExecutor.run("""
                    timeout 60 df -B1 "%s" | awk '
                    NR==2 {
                        printf("{\\"size\\": %%s, \\"used\\": %%s}", $2, $3)
                    }'
                    """.formatted(escapeForDoubleQuotes(paramMap.get("path"))));
            // Empty or malformed df output makes this decode throw, which leaves both size fields
            // unset.
            var fsSizeResult = Json.decodeValue(result, FsStorageSizeResult.class);
            responseBuilder.setUsedSize(fsSizeResult.getUsed());
            responseBuilder.setTotalSize(fsSizeResult.getSize());
        } catch (Exception e) {
            var message = "Couldn't obtain storage size for path %s: %s"
                    .formatted(paramMap.get("path"), e.getMessage());
            log.error(message, e);
        }
    }

    private void getRepositorySizes(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        try {
            // du -B1 -s prints one byte total per matched path. awk wraps these lines into a JSON
            // array, with a comma before every record after the first, putting the path in name
            // and the bytes in size.
            var result = bashCommandExecutor.run("""
                    timeout 60 find "%s" -type d -name archive -o -name backup | xargs du -B1 -s | awk '
                    	BEGIN {
                    		print "["
                    	}
                    	NR > 1 {
                    	    print ","
                        }
                    	{
                    		printf  "{\\"name\\":\\"%%s\\",\\"size\\":\\"%%s\\"}", $2, $1
                    	}
                    	END {
                    		print "\\n]"
                    	}'
                    """.formatted(escapeForDoubleQuotes(paramMap.get("path"))));
            var repoSizes = jsonMapper.<List<FsSizeResult>>readValue(result, new TypeReference<>() {
            });
            var archiveSize = new AtomicLong();
            var backupSize = new AtomicLong();
            // Sizes are summed by path suffix. For example, /repo/archive at 100 and /repo/backup
            // at 200 give archive=100 and backup=200. AtomicLong only serves as a mutable holder
            // inside the lambda.
            repoSizes.forEach(sizeResult -> {
                if (sizeResult.getName().endsWith(ARCHIVE)) {
                    archiveSize.set(archiveSize.get() + sizeResult.getSize());
                }

                if (sizeResult.getName().endsWith(BACKUP)) {
                    backupSize.set(backupSize.get() + sizeResult.getSize());
                }
            });
            responseBuilder.setArchive(archiveSize.get()).setBackup(backupSize.get());
        } catch (Exception e) {
            var message = "Couldn't detect repository sizes for path %s: %s"
                    .formatted(paramMap.get("path"), e.getMessage());
            log.error(message, e);
        }
    }

    private void getS3Sizes(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        try {
            var s3Config = buildS3Config(paramMap);
            // Directory sizes are listed from the bucket root. A missing param, "bucket" here or
            // one of the config above, throws and is reported as unavailable.
            var directorySizes = s3Client.getDirectorySizes(s3Config, extractParam(paramMap, "bucket"), "/");
            // Sums every directory listed from the bucket root. Both the used and the total size
            // are set to this sum below.
            var totalSize = directorySizes.values().stream().reduce(0L, Long::sum);
            var archiveSize = new AtomicLong();
            var backupSize = new AtomicLong();
            // The filter keeps keys that merely contain either word, but the checks inside require
            // the word followed by "/". So "repo/archive/x" counts as archive, while "archived"
            // passes the filter yet adds to neither total.
            directorySizes.entrySet().stream()
                    .filter(entry -> entry.getKey().contains(ARCHIVE) || entry.getKey().contains(BACKUP))
                    .forEach(entry -> {
                        if (entry.getKey().contains(ARCHIVE + "/")) {
                            archiveSize.set(archiveSize.get() + entry.getValue());
                        }

                        if (entry.getKey().contains(BACKUP + "/")) {
                            backupSize.set(backupSize.get() + entry.getValue());
                        }
                    });
            // Available is set to true only here, after the listing succeeded.
            responseBuilder.setAvailable(true).setUsedSize(totalSize).setTotalSize(totalSize)
                    .setArchive(archiveSize.get()).setBackup(backupSize.get());
        } catch (Exception e) {
            var message = "Couldn't detect repository sizes for s3 path %s: %s"
                    .formatted(paramMap.get("path"), e.getMessage());
            log.error(message, e);
            responseBuilder.setAvailable(false);
        }
    }

    /**
     * Params read through extractParam are required and throw when absent. caFile, kmsKeyId and
     * sseCustomerKey may be null. Any isTlsVerificationRequired value other than a
     * case-insensitive "true" gives false.
     */
    protected S3Config buildS3Config(Map<String, String> configParams) {
        return S3Config.builder()
                .endpoint(extractParam(configParams, "endpoint"))
                .region(extractParam(configParams, "region"))
                .key(extractParam(configParams, "key"))
                .keySecret(extractParam(configParams, "keySecret"))
                .uriType(extractParam(configParams, "uriType"))
                .caFile(configParams.get("caFile"))
                .caDirectory(getCaPath().toString())
                .isTlsVerificationRequiredParam(Boolean.parseBoolean(extractParam(configParams, "isTlsVerificationRequired")))
                .kmsKeyId(configParams.get("kmsKeyId"))
                .sseCustomerKey(configParams.get("sseCustomerKey"))
                .build();
    }

    /**
     * Only an absent key throws. A present but empty value is returned as it is.
     */
    protected String extractParam(Map<String, String> params, String paramName) {
        String paramValue = params.get(paramName);
        if (paramValue == null) {
            throw new IllegalArgumentException("Config params list doesn't contain param: " + paramName);
        }

        return paramValue;
    }

    private Path getCaPath() {
        return Paths.get(s3SslCertificateProperties.getDirectoryPath());
    }

    // Escapes the characters that keep a special meaning inside a double-quoted bash string
    private static String escapeForDoubleQuotes(String value) {
        // A missing "path" stays null, and formatted() then writes the text null into the command.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_STORAGE_INFO;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
