/*
 * Base for storage access verification services that turns a list of named repository parameters
 * into an S3 client configuration. collectToMap builds the name-to-value map that buildS3Config
 * reads. buildS3Config requires the connection fields and treats the certificate and encryption
 * fields as optional. The CA directory comes from a per-stream pgBackRest config directory when a
 * stream id is given, otherwise from the configured certificate directory.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupRepositoryStorageConfigParam;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.VerifyStorageAccessService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

public abstract class AbstractVerifyStorageAccessService implements VerifyStorageAccessService {
    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    protected AbstractVerifyStorageAccessService(S3SslCertificateProperties s3SslCertificateProperties,
                                                 PgBackRestConfigurationService pgBackRestConfigurationService) {
        this.s3SslCertificateProperties = s3SslCertificateProperties;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
    }

    /**
     * endpoint, region, key, keySecret and uriType must be present, or
     * StorageVerificationException is thrown; caFile, kmsKeyId and sseCustomerKey may be null.
     */
    protected S3Config buildS3Config(Map<String, String> configParams) {
        return S3Config.builder()
                .endpoint(extractParam(configParams, "endpoint"))
                .region(extractParam(configParams, "region"))
                .key(extractParam(configParams, "key"))
                .keySecret(extractParam(configParams, "keySecret"))
                .uriType(extractParam(configParams, "uriType"))
                .caFile(configParams.get("caFile"))
                .caDirectory(getCaPath(configParams).toString())
                .isTlsVerificationRequiredParam(getIsTlsVerificationRequiredParam(configParams))
                .kmsKeyId(configParams.get("kmsKeyId"))
                .sseCustomerKey(configParams.get("sseCustomerKey"))
                .build();
    }

    /**
     * Duplicate parameter names make Collectors.toMap throw IllegalStateException instead of
     * keeping one value.
     */
    protected Map<String, String> collectToMap(List<BackupRepositoryStorageConfigParam> storageConfigList) {
        return storageConfigList.stream()
                .collect(Collectors.toMap(BackupRepositoryStorageConfigParam::getName, BackupRepositoryStorageConfigParam::getValue));
    }

    /**
     * Only a missing or null entry fails; an empty string passes through unchanged.
     */
    protected String extractParam(Map<String, String> params, String paramName) {
        return Optional.ofNullable(params.get(paramName))
                .orElseThrow(() -> new StorageVerificationException("Config params list doesn't contain param: " + paramName, -1));
    }

    /**
     * A non-blank streamId is parsed as an int, so a value such as "abc" throws
     * NumberFormatException; e.g. "3" resolves to stream 3's config directory, and a blank or
     * absent id falls back to the configured directory path.
     */
    private Path getCaPath(Map<String, String> configParams) {
        String streamId = configParams.get("streamId");
        if (Strings.isNotBlank(streamId)) {
            return pgBackRestConfigurationService.getStreamConfigFileDir(Integer.parseInt(streamId));
        } else {
            return Paths.get(s3SslCertificateProperties.getDirectoryPath());
        }
    }

    /**
     * Verification defaults to required when the parameter is absent; a present value other than
     * case-insensitive "true" disables it, e.g. "yes" gives false.
     */
    private boolean getIsTlsVerificationRequiredParam(Map<String, String> configParams) {
        var param = configParams.get("isTlsVerificationRequired");
        if (param == null) {
            return true;
        }
        return Boolean.parseBoolean(param);
    }
}
