/*
 * Writes a pgBackRest configuration file from an ApplyBackupConfigRequest. The file holds one
 * [global] section of repository, retention, bundle, lock, exclude, timeout, compression, logging,
 * run, expire, fork and checksum options, followed by one section per stanza. create opens the
 * file as UTF-8 and calls the writers in a fixed order, and singleLine rejects values containing
 * line breaks. Any failure, including a bad value or a write error, is logged and rethrown as
 * IllegalStateException.
 */
package io.arenadata.adbm.agent.factory.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupGeneralOption;
import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupTimeoutOption;
import ADBM.agent.Stanza;

import io.arenadata.adbm.agent.factory.PgBackRestConfigFileGenerator;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PgBackRestConfigFileGeneratorImpl implements PgBackRestConfigFileGenerator {
    private static final Logger log = LoggerFactory.getLogger(PgBackRestConfigFileGeneratorImpl.class);

    /**
     * A double, so the division in msToDblSec keeps fractions instead of truncating to whole
     * seconds.
     */
    private static final double MILLISECONDS_IN_SECOND = 1000d;
    private static final String EXCLUDE_PATH_DELIMITER = ";";
    /**
     * %d means the cluster id must be an integral number. The repo hash becomes the last path
     * segment.
     */
    private static final String LOCK_PATH_TEMPLATE = "/tmp/adbm/%d/%s";

    /**
     * Order matters: the first writer prints [global], so every option written before
     * writeBackupStanza lands in that section. The stanza sections must come last.
     */
    @Override
    public void create(PgBackRestConfigParameter configParameter) {
        ApplyBackupConfigRequest request = configParameter.getRequest();

        // FileWriter overwrites any existing file at this path. The try-with-resources block
        // closes the writer again after the explicit close, which is harmless.
        try (PrintWriter writer = getPrintWriter(configParameter.getConfigPath())) {
            writeBackupStorageOption(configParameter, writer);
            writeBackupRepositoryOption(request, writer);
            writeBackupTimeoutOption(request, writer);
            writeBackupCompressionOption(request, writer);
            writeBackupGeneralOption(request, writer);
            writeRunOption(request, writer);
            writeExpire(writer);
            writeFork(request, writer);
            writeCheckSum(writer);
            writeBackupStanza(request, configParameter.isTemp(), writer);
            // PrintWriter keeps write and close errors, such as a full disk, to itself.
            writer.close();
            // checkError reports whether any earlier println or the close failed. This turns a
            // silent failure into the IOException handled below.
            if (writer.checkError()) {
                throw new IOException("Failed to write the file " + configParameter.getConfigPath());
            }

            log.debug("Pgbackrest configuration file has been created successfully");
        } catch (Exception e) {
            log.error("Failed to write data to the pgbackrest configuration file: " + e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    private PrintWriter getPrintWriter(String configFilePath) throws IOException {
        return new PrintWriter(new FileWriter(configFilePath, StandardCharsets.UTF_8));
    }

    private void writeBackupStorageOption(PgBackRestConfigParameter configParameter, PrintWriter writer) {
        ApplyBackupConfigRequest request = configParameter.getRequest();
        writer.println("[global]");
        BackupRepositoryStorage storage = request.getRepositoryOps().getStorage();
        // The enum constant's name is lower-cased; for example, a constant named POSIX becomes
        // posix.
        writer.println("repo1-type=" + storage.getStorageType().name().toLowerCase(Locale.ROOT));

        // Each storage parameter is mapped by its name to a repo1 key, and duplicate names give
        // duplicate lines in input order. Unknown names map to null, are logged, and are dropped
        // by the filter.
        storage.getStorageConfigList().stream()
                .map(param -> {
                    // Checked before the switch, so a line break aborts the file even when the
                    // parameter name is unknown.
                    String value = singleLine(param.getValue());
                    switch (param.getName()) {
                        case "path":
                            return "repo1-path=" + value;
                        case "bucket":
                            return "repo1-s3-bucket=" + value;
                        case "endpoint":
                            return "repo1-s3-endpoint=" + value;
                        case "region":
                            return "repo1-s3-region=" + value;
                        case "keyType":
                            return "repo1-s3-key-type=" + value.toLowerCase(Locale.ROOT);
                        case "key":
                            return "repo1-s3-key=" + value;
                        case "keySecret":
                            return "repo1-s3-key-secret=" + value;
                        case "caFile":
                            // The certificate name is resolved inside the configured S3
                            // certificate directory.
                            return "repo1-storage-ca-file=" + getS3CaCertificateAbsolutePath(configParameter.getS3CertPath(), value);
                        case "caPath":
                            return "repo1-storage-ca-path=" + value;
                        case "uriType":
                            return "repo1-s3-uri-style=" + value.toLowerCase(Locale.ROOT);
                        case "uploadChunkSize":
                            return "repo1-storage-upload-chunk-size=" + value;
                        case "isTlsVerificationRequired":
                            // Boolean.parseBoolean is true only for "true", ignoring case, so any
                            // other text writes n.
                            return "repo1-storage-verify-tls=" + (Boolean.parseBoolean(value) ? 'y' : 'n');
                        case "kmsKeyId":
                            return "repo1-s3-kms-key-id=" + value;
                        case "sseCustomerKey":
                            return "repo1-s3-sse-customer-key=" + value;
                        default:
                            log.warn("Attempt to use unknown parameter {} when generating pgbackrest configuration file", param.getName());
                            return null;
                    }
                })
                .filter(Objects::nonNull).forEach(writer::println);

        BackupGeneralOption generalOps = request.getGeneralOps();
        writer.println("repo1-retention-full=" + generalOps.getFullNum());
        // Archive retention follows the full-backup count with type full, so WAL is kept for as
        // many full backups as are retained.
        writer.println("repo1-retention-archive-type=full");
        writer.println("repo1-retention-archive=" + generalOps.getFullNum());
        writer.println("repo1-retention-diff=" + generalOps.getDiffNum());

        writer.println("repo1-bundle=y");
        // The first character of the unit constant's name is dropped here, while bundle-size on
        // the next line writes the unit name whole.
        writer.println("repo1-bundle-limit=" + generalOps.getBundleLimit() + generalOps.getBundleLimitUnit().name().substring(1));
        writer.println("repo1-bundle-size=" + generalOps.getBundleSize() + generalOps.getBundleSizeUnit().name());
        writer.println("repo1-block=" + (generalOps.getUseBlockIncrementalBackup() ? "y" : "n"));
        // For example, cluster id 7 and repo hash abc give lock-path=/tmp/adbm/7/abc.
        writer.println("lock-path=" + String.format(LOCK_PATH_TEMPLATE, request.getHeaders().getClusterId(), singleLine(request.getBackupConfigParam().getRepoHash())));
        writer.println();
    }

    /**
     * Rejects names whose normalized path starts with "..". For example, "a/../../ca.pem"
     * normalizes to "../ca.pem" and fails, while "a/../ca.pem" becomes "ca.pem" and passes. The
     * directory is joined with exactly one slash: "/certs" or "/certs/" plus "ca.pem" both give
     * "/certs/ca.pem".
     */
    public String getS3CaCertificateAbsolutePath(String directoryPath, String certFileName) {
        if (Paths.get(certFileName).normalize().startsWith("..")) {
            throw new IllegalArgumentException("CA certificate file must be located inside the certificate directory: " + certFileName);
        }
        return directoryPath.endsWith("/") ? directoryPath + certFileName : directoryPath + "/" + certFileName;
    }

    /**
     * Null passes through unchanged. A \n or \r would end the line early and let the rest of the
     * value become a separate key or section.
     */
    private static String singleLine(String value) {
        if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
            throw new IllegalArgumentException("Configuration value must not contain line breaks");
        }
        return value;
    }

    private void writeBackupRepositoryOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        // archive-timeout is written only when an exclude path is present; with an empty exclude
        // path, both are skipped.
        if (StringUtils.isNotEmpty(request.getRepositoryOps().getExcludePath())) {
            writeExcludeOption(request.getRepositoryOps().getExcludePath(), writer);
            writer.println();
            writer.println("archive-timeout=" + msToDblSec(request.getRepositoryOps().getArchiveTimeout()));
        }
    }

    private void writeExcludeOption(String excludePath, PrintWriter writer) {
        // The string is split on ";". "a;b" gives two exclude lines, "a;" gives one because split
        // drops trailing empty strings, and "a;;b" gives an empty exclude= line in between.
        Stream.of(excludePath.split(EXCLUDE_PATH_DELIMITER))
                .forEach(path -> writer.println("exclude=" + singleLine(path)));
    }

    private void writeBackupTimeoutOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        for (BackupTimeoutOption timeoutOption : request.getTimeoutOpsList()) {
            // A timeout type with no case here writes only a blank line.
            switch (timeoutOption.getTimeoutType()) {
                case DB:
                    writer.println("db-timeout=" + msToDblSec(timeoutOption.getTimeoutMs()));
                    break;
                case PROTOCOL:
                    writer.println("protocol-timeout=" + msToDblSec(timeoutOption.getTimeoutMs()));
                    break;
                case IO:
                    writer.println("io-timeout=" + msToDblSec(timeoutOption.getTimeoutMs()));
                    break;
                default:
                    writer.println();
                    break;
            }
        }

        writer.println();
    }

    private String msToDblSec(long ms) {
        // Converts milliseconds to seconds rounded half-up to one decimal: 1500 gives 1.5, 1250
        // gives 1.3, and 90000 gives 90.0. toPlainString keeps large values out of exponent
        // notation.
        return BigDecimal.valueOf(ms / MILLISECONDS_IN_SECOND).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    private void writeBackupCompressionOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        writer.println("compress-type=" + request.getCompressionOps().getCompressionType().name().toLowerCase(Locale.ROOT));
        writer.println("compress-level=" + request.getCompressionOps().getLevel());
        // The buffer size is followed by the full name of its unit constant.
        writer.println("buffer-size=" + request.getCompressionOps().getBufferSize() + request.getCompressionOps().getBufferSizeUnit().name());
        writer.println("process-max=" + request.getCompressionOps().getProcessMax());
        writer.println();
    }

    private void writeBackupGeneralOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        // Each log level enum name is lower-cased.
        writer.println("log-level-console=" + request.getGeneralOps().getConsoleLogLevel().getLogLevel().name().toLowerCase(Locale.ROOT));
        writer.println("log-level-file=" + request.getGeneralOps().getFileLogLevel().getLogLevel().name().toLowerCase(Locale.ROOT));
        writer.println("log-path=" + singleLine(request.getGeneralOps().getFileLogPath()));
        writer.println();
    }

    private void writeRunOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        // The value is written by string concatenation as returned, unlike the y/n mapping used
        // for repo1-block.
        writer.println("start-fast=" + request.getRunOps().getFastStart());
        writer.println();
    }

    private void writeBackupStanza(ApplyBackupConfigRequest request, boolean isTemp, PrintWriter writer) {
        // isTemp selects the temporary stanza list. Each stanza gets its own section holding its
        // data path and port.
        for (Stanza stanza : (isTemp ? request.getTempStanzaList() : request.getStanzaList())) {
            writer.println("[" + singleLine(stanza.getName()) + "]");
            writer.println("pg1-path=" + singleLine(stanza.getDataPath()));
            writer.println("pg1-port=" + stanza.getPort());
            writer.println();
        }
    }

    private void writeExpire(final PrintWriter writer) {
        // Turns off pgBackRest's automatic expiration of old backups after a backup runs.
        writer.println("expire-auto=n");
        writer.println();
    }

    private void writeFork(ApplyBackupConfigRequest request, final PrintWriter writer) {
        // Written only when the request explicitly sets fork; otherwise pgBackRest's own default
        // applies.
        if (request.getBackupConfigParam().hasFork()) {
            writer.println("fork=" + request.getBackupConfigParam().getFork());
            writer.println();
        }
    }

    private void writeCheckSum(final PrintWriter writer) {
        // Disables pgBackRest page checksum validation during backups.
        writer.println("checksum-page=n");
        writer.println();
    }
}
