/*
 * Contract for locating pgBackRest configuration files and directories, keyed by timeline and
 * backup config id or by stream id. It also covers writing those files from an
 * ApplyBackupConfigRequest and pointing fixed symbolic links at them.
 */
package io.arenadata.adbm.agent.service.config;

import ADBM.agent.ApplyBackupConfigRequest;

import java.nio.file.Path;

public interface PgBackRestConfigurationService {

    Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp);

    /**
     * isTemp and isDraft pick variants of the file name inside the same directory rather than a
     * different directory.
     */
    Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp, boolean isDraft);

    Path getConfigFileDir(int timelineId, int backupConfigId);

    Path getStreamConfigFilePath(int streamId);

    Path getStreamConfigFileDir(int streamId);

    String createBackupConfigFile(ApplyBackupConfigRequest request);

    String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp);

    String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp, boolean isDraft);

    String createLinkToConfig(int timelineId, int backupConfigId);

    String createLinkToStreamConfig(int streamId);

    String createStreamConfigFile(ApplyBackupConfigRequest request, int streamId);
}
