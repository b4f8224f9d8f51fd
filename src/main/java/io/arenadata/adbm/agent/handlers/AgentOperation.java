/*
 * Lists every operation the agent handles, each with the name string that getName returns, and
 * sorts the constants into three groups. Each of the 43 constants belongs to exactly one of
 * MAIN_OPERATIONS, ADDITIONAL_OPERATIONS and PROGRESS_OPERATIONS, and a new constant belongs to
 * none of them until it is added to one.
 */
package io.arenadata.adbm.agent.handlers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum AgentOperation {

  GET_ADB_SEGMENT_CONFIGURATIONS("getAdbSegmentConfigurations"),
  GET_CLUSTER_INFO("getClusterInfo"),
  EXECUTE_COMMAND("executeCommand"),
  APPLY_CONFIG("applyConfig"),
  VERIFY_RESTORE_POINT("verifyRestorePoint"),
  START_BINARY_BACKUP("startBinaryBackup"),
  TERMINATE("terminate"),
  GET_BACKUP_INFO("getBackupInfo"),
  VERIFY_BACKUP("verifyBackup"),
  START_BINARY_RESTORE("startBinaryRestore"),
  SAVE_S3_SSL_CERTIFICATE("saveS3SslCertificate"),
  GET_S3_SSL_CERTIFICATES_DETAILS("getS3SslCertificatesDetails"),
  CLEANUP_BACKUP("cleanupBackup"),
  CHECK_CLUSTER_STOPPED("checkClusterStopped"),
  RECOVER_CLUSTER("recoverCluster"),
  CREATE_PGBACKREST_CONFIG_FILES("createPgBackRestConfigFiles"),
  CREATE_STREAM_PGBACKREST_CONFIG_FILE("createStreamPgBackRestConfigFile"),
  PREPARE_SEGMENTS_DATA_DIRS("prepareSegmentsDataDirs"),
  BACKUP_ADB_CONFIG_FILES("backupAdbConfigFiles"),
  RESTORE_ADB_CONFIG_FILES("restoreAdbConfigFiles"),
  GET_ADB_FILES_FOR_BACKUP("getAdbFilesForBackup"),
  REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE("replaceWithDraftBackupConfigFile"),
  VERIFY_STORAGE_ACCESS("verifyStorageAccess"),
  ACTUALIZE_ROLES("actualizeRoles"),
  AWAIT_SEGMENT_READY("awaitSegmentReady"),
  AWAIT_MIRROR_SYNCED("awaitMirrorSynced"),
  RECOVER_SEGMENT("recoverSegment"),
  COPY_S3_CERTIFICATE("copyS3Certificate"),
  LOGICAL_BACKUP("logicalBackup"),
  LOGICAL_RESTORE("logicalRestore"),
  DELETE_LOGICAL_BACKUP("deleteLogicalBackup"),
  /**
   * The name string is not always the constant name in lower camel case: this one maps to
   * saveDDboostPluginConfig, so the string cannot be derived from the constant's name.
   */
  SAVE_DDBOOST_CONFIG("saveDDboostPluginConfig"),
  SAVE_S3_PLUGIN_CONFIG("saveS3PluginConfig"),
  FETCH_DATA_FOR_RESTORE("fetchDataForRestore"),
  RESTORE_TABLE("restoreTable"),
  CLEANUP_TEMP_DATA("cleanupTempData"),
  GET_DATABASES("getDatabases"),
  ACTUALIZE_ROLES_FORCIBLY("actualizeRolesForcibly"),
  PGBACKREST_PROGRESS("pgBackrestProgress"),
  DOWNLOAD_FILE("downloadFile"),
  GET_PG_SETTING("getPgSetting"),
  CHECK_STANZA_EXISTS("checkStanzaExists"),
  GET_STORAGE_INFO("getStorageInfo");

  /**
   * Holds 20 operations in a HashSet, which, unlike PROGRESS_OPERATIONS, accepts changes after
   * creation.
   */
  public static final Set<AgentOperation> MAIN_OPERATIONS = new HashSet<>(Arrays.asList(
    VERIFY_RESTORE_POINT,
    VERIFY_BACKUP,
    START_BINARY_BACKUP,
    TERMINATE,
    GET_BACKUP_INFO,
    START_BINARY_RESTORE,
    CLEANUP_BACKUP,
    CHECK_CLUSTER_STOPPED,
    RECOVER_CLUSTER,
    CREATE_PGBACKREST_CONFIG_FILES,
    CREATE_STREAM_PGBACKREST_CONFIG_FILE,
    PREPARE_SEGMENTS_DATA_DIRS,
    BACKUP_ADB_CONFIG_FILES,
    RESTORE_ADB_CONFIG_FILES,
    LOGICAL_BACKUP,
    LOGICAL_RESTORE,
    FETCH_DATA_FOR_RESTORE,
    RESTORE_TABLE,
    CLEANUP_TEMP_DATA,
    DELETE_LOGICAL_BACKUP
  ));
  /**
   * Holds the remaining 21 non-progress operations, also in a modifiable HashSet.
   */
  public static final Set<AgentOperation> ADDITIONAL_OPERATIONS = new HashSet<>(Arrays.asList(
    GET_ADB_SEGMENT_CONFIGURATIONS,
    GET_CLUSTER_INFO,
    EXECUTE_COMMAND,
    APPLY_CONFIG,
    SAVE_S3_SSL_CERTIFICATE,
    GET_S3_SSL_CERTIFICATES_DETAILS,
    GET_ADB_FILES_FOR_BACKUP,
    REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE,
    VERIFY_STORAGE_ACCESS,
    ACTUALIZE_ROLES,
    AWAIT_SEGMENT_READY,
    AWAIT_MIRROR_SYNCED,
    RECOVER_SEGMENT,
    COPY_S3_CERTIFICATE,
    SAVE_DDBOOST_CONFIG,
    SAVE_S3_PLUGIN_CONFIG,
    GET_DATABASES,
    ACTUALIZE_ROLES_FORCIBLY,
    GET_PG_SETTING,
    DOWNLOAD_FILE,
    CHECK_STANZA_EXISTS
  ));
  /**
   * The two progress operations, held in a Set.of set that cannot be modified and does not accept
   * nulls.
   */
  public static final Set<AgentOperation> PROGRESS_OPERATIONS = Set.of(PGBACKREST_PROGRESS, GET_STORAGE_INFO);

  /**
   * The lower-camel-case string that getName returns, fixed per constant by the enum constructor.
   */
  private final String name;

  public String getName() {
    return name;
  }

  AgentOperation(final String name) {
    this.name = name;
  }

}
