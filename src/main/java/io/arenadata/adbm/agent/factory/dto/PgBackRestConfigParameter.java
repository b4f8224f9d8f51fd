package io.arenadata.adbm.agent.factory.dto;

import ADBM.agent.ApplyBackupConfigRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a pgbackrest config file is written from: the request, the file, the directory of the S3
 * CA certificates, and whether the temp stanzas are written instead of the regular ones.
 */
@Getter
@AllArgsConstructor
public class PgBackRestConfigParameter {
    private final ApplyBackupConfigRequest request;
    private final String configPath;
    private final String s3CertPath;
    private final boolean isTemp;
}
