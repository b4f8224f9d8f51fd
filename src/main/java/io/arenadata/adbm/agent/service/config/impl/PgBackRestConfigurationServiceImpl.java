/*
 * Lays out pgBackRest configuration files under the parent directory of the configured config
 * file. Per-backup files go under pgbackrest_conf/<timelineId>/<backupConfigId>/ and per-stream
 * files under stream_conf/<streamId>/. The directory and path getters create missing directories
 * as a side effect, so asking for a path also prepares its folder. Create methods pass the
 * resolved path to PgBackRestConfigFileGenerator. Link methods replace a symbolic link in the root
 * directory so it points at the chosen file.
 */
package io.arenadata.adbm.agent.service.config.impl;

import ADBM.agent.ApplyBackupConfigRequest;

import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.factory.PgBackRestConfigFileGenerator;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PgBackRestConfigurationServiceImpl implements PgBackRestConfigurationService {

    private static final String PGBACKREST_CONF_DIR_NAME = "pgbackrest_conf";
    private static final String STREAM_CONF_DIR_NAME = "stream_conf";
    private static final String STREAM_CONF_FILE_NAME = "pgbackrest_stream.conf";
    private static final String TEMP_INFIX = "_temp.";
    private static final String DRAFT_POSTFIX = ".draft";

    private final PgBackRestConfigFileGenerator pgBackRestConfigFileGenerator;
    private final S3SslCertificateProperties s3SslCertificateProperties;
    /**
     * Parent of the configured config file; every subdirectory and both symbolic links are
     * resolved against it.
     */
    private final String configRootPath;
    private final String configFileName;
    /**
     * Derived from the configured name: "pgbackrest.conf" becomes "pgbackrest_temp.conf" (base
     * name, then "_temp.", then extension).
     */
    private final String tempConfigFileName;

    public PgBackRestConfigurationServiceImpl(final PgBackRestConfigFileGenerator pgBackRestConfigFileGenerator,
                                              final PgBackRestProperties pgBackRestProperties,
                                              final S3SslCertificateProperties s3SslCertificateProperties) throws IOException {
        this.pgBackRestConfigFileGenerator = pgBackRestConfigFileGenerator;
        this.s3SslCertificateProperties = s3SslCertificateProperties;

        // Creating the root up front lets the link methods later create symbolic links directly in
        // it.
        createRootPathIfNotExist(pgBackRestProperties.getConfigFile());

        Path path = Paths.get(pgBackRestProperties.getConfigFile());
        this.configRootPath = path.getParent().toString();
        this.configFileName = path.getFileName().toString();
        this.tempConfigFileName = FilenameUtils.getBaseName(configFileName)
                + TEMP_INFIX
                + FilenameUtils.getExtension(configFileName);
    }

    private void createRootPathIfNotExist(final String configFile) throws IOException {
        final Path path = Paths.get(configFile);
        if (!Files.exists(path.getParent())) {
            Files.createDirectories(path.getParent());
            log.debug("Pgbackrest directory path [{}] has been created", path.getParent());
        }
    }

    @Override
    public Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp) {
        return getConfigFilePath(timelineId, backupConfigId, isTemp, false);
    }

    @Override
    public Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp, boolean isDraft) {
        // For a configured name "pgbackrest.conf", timeline 3, config 7, isTemp and isDraft both
        // true, the result is <root>/pgbackrest_conf/3/7/pgbackrest_temp.conf.draft.
        String filename = isTemp ? tempConfigFileName : configFileName;
        filename = isDraft ? filename + DRAFT_POSTFIX : filename;
        return getConfigFileDir(timelineId, backupConfigId)
                .resolve(filename);
    }

    @Override
    public Path getConfigFileDir(int timelineId, int backupConfigId) {
        return getPgBackRestConfigDir(timelineId, backupConfigId);
    }

    @NonNull
    private Path getPgBackRestConfigDir(int timelineId, int backupConfigId) {
        Path confRootPath = Paths.get(this.configRootPath);
        Path resultPath = confRootPath
                .resolve(PGBACKREST_CONF_DIR_NAME)
                .resolve(String.valueOf(timelineId))
                .resolve(String.valueOf(backupConfigId));
        // Resolving the path creates the directory if it is absent, so callers of the getters may
        // cause filesystem writes.
        return getOrCreatePath(resultPath);
    }

    @Override
    public Path getStreamConfigFilePath(int streamId) {
        // Stream files always use the plain configured name; there is no temp or draft variant
        // here.
        return getStreamConfigFileDir(streamId).resolve(configFileName);
    }

    @Override
    public Path getStreamConfigFileDir(int streamId) {
        return getStreamPgBackRestConfigDir(streamId);
    }

    @NonNull
    private Path getStreamPgBackRestConfigDir(int streamId) {
        Path confRootPath = Paths.get(this.configRootPath);
        Path resultPath = confRootPath
                .resolve(STREAM_CONF_DIR_NAME)
                .resolve(String.valueOf(streamId));
        return getOrCreatePath(resultPath);
    }

    /**
     * An IOException is rethrown unchecked, so the public path getters can declare no checked
     * exceptions while still failing if the directory cannot be made.
     */
    @NonNull
    private Path getOrCreatePath(Path path) {
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
                log.debug("Pgbackrest directory path [{}] has been created", path);
            }
            return path;
        } catch (IOException e) {
            log.error("Failed to create directory path [{}] ", path);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request) {
        return createBackupConfigFile(request, false);
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp) {
        return createBackupConfigFile(request, isTemp, false);
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp, boolean isDraft) {
        int timelineId = request.getHeaders().getTimelineId();
        Path configFilePath = getConfigFilePath(timelineId, request.getBackupConfigParam().getBackupConfigId(), isTemp, isDraft);
        // The S3 SSL certificate directory and the isTemp flag are passed to the generator along
        // with the target path; the same path string is returned to the caller.
        pgBackRestConfigFileGenerator.create(new PgBackRestConfigParameter(request, configFilePath.toString(),
                s3SslCertificateProperties.getDirectoryPath(), isTemp));
        return configFilePath.toString();
    }

    @Override
    public String createLinkToConfig(int timelineId, int backupConfigId) {
        // The link reuses the configured file name in the root, so the configured config file path
        // itself becomes a link to the selected timeline file.
        Path link = Paths.get(this.configRootPath).resolve(this.configFileName);
        try {
            // NOFOLLOW_LINKS makes a dangling link count as existing; without it the old link
            // would stay and createSymbolicLink would fail because the name is taken.
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(link);
            }
            // The link always targets the non-temp, non-draft file for the given ids.
            Files.createSymbolicLink(link, getConfigFilePath(timelineId, backupConfigId, false));
        } catch (IOException e) {
            // Failure is only logged; the link path is still returned, so callers cannot tell from
            // the result whether the link exists.
            log.warn("Failed to create link file [{}] by timelineId: {}", link, timelineId);
        }
        return link.toString();
    }

    @Override
    public String createStreamConfigFile(ApplyBackupConfigRequest request, int streamId) {
        Path configFilePath = getStreamConfigFilePath(streamId);

        // Here the stream directory goes in the argument slot where createBackupConfigFile passes
        // the S3 certificate directory, and isTemp is always false.
        pgBackRestConfigFileGenerator.create(new PgBackRestConfigParameter(request, configFilePath.toString(),
                getStreamConfigFileDir(streamId).toString(), false));

        return configFilePath.toString();
    }

    @Override
    public String createLinkToStreamConfig(int streamId) {
        // A separate link name lets the stream link and the backup config link coexist in the same
        // root directory.
        Path link = Paths.get(this.configRootPath).resolve(STREAM_CONF_FILE_NAME);
        try {
            // A dangling link counts as existing too, as in createLinkToConfig.
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(link);
            }
            Files.createSymbolicLink(link, getStreamConfigFilePath(streamId));
        } catch (IOException e) {
            log.warn("Failed to create link file [{}] by streamId: {}", link, streamId);
        }
        return link.toString();
    }
}
