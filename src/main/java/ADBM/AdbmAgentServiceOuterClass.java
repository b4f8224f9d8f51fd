/*
 * Builds the protobuf file descriptor for the agent service definition once, in the static
 * initializer, from an encoded descriptor string linked against three dependency descriptors, and
 * exposes it through getDescriptor. Both registerAllExtensions overloads end in an empty body, so
 * registration changes nothing here. Callers need no setup call, because class loading finishes
 * the static block before getDescriptor can run.
 */
package ADBM;

public final class AdbmAgentServiceOuterClass {
  /**
   * The private constructor blocks instantiation, since every member is static.
   */
  private AdbmAgentServiceOuterClass() {}
  /**
   * The body is empty, so a registry passed in comes back unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast picks the Lite overload; without it, overload resolution would choose this same
    // method again and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // The field is set by the static block during class initialization; if building the descriptor
    // throws, class initialization fails and this method is never reached.
    return descriptor;
  }
  /**
   * The static block assigns this once, and the shown code never reassigns it.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The literal holds the serialized descriptor bytes, with octal escapes for raw bytes, split
    // into chunks that the compiler joins into one constant. Editing it by hand is unsafe, because
    // embedded length prefixes must keep matching the bytes that follow them.
    java.lang.String[] descriptorData = {
      "\n\026AdbmAgentService.proto\022\004ADBM\032\033google/pr" +
      "otobuf/empty.proto\032\024adbmAgentModel.proto" +
      "\032\025adbmCommonModel.proto2\334\033\n\020AdbmAgentSer" +
      "vice\022D\n\016executeCommand\022\032.ADBM.agent.Comm" +
      "andRequest\032\026.google.protobuf.Empty\022K\n\013ap" +
      "plyConfig\022$.ADBM.agent.ApplyBackupConfig" +
      "Request\032\026.google.protobuf.Empty\022S\n\022verif" +
      "yRestorePoint\022%.ADBM.agent.VerifyRestore" +
      "PointRequest\032\026.google.protobuf.Empty\022E\n\013" +
      "startBackup\022\036.ADBM.agent.StartBackupRequ" +
      "est\032\026.google.protobuf.Empty\022A\n\tterminate" +
      "\022\034.ADBM.agent.TerminateRequest\032\026.google." +
      "protobuf.Empty\022I\n\rgetBackupInfo\022 .ADBM.a" +
      "gent.GetBackupInfoRequest\032\026.google.prot" +
      "obuf.Empty\022G\n\014startRestore\022\037.ADBM.agent." +
      "StartRestoreRequest\032\026.google.protobuf.Em" +
      "pty\022W\n\024saveS3SslCertificate\022\'.ADBM.agent" +
      ".SaveS3SslCertificateRequest\032\026.google.pr" +
      "otobuf.Empty\022n\n\033getS3SslCertificatesDeta" +
      "ils\022..ADBM.agent.GetS3SslCertificatesDet" +
      "ailsRequest\032\037.ADBM.agent.GetS3CaCertResp" +
      "onse\022b\n\033getAdbSegmentConfigurations\022\026.go" +
      "ogle.protobuf.Empty\032+.ADBM.agent.AdbSegm" +
      "entConfigurationResponse\022Q\n\016getClusterIn" +
      "fo\022\036.ADBM.agent.ClusterInfoRequest\032\037.ADB" +
      "M.agent.ClusterInfoResponse\022H\n\014getDataba" +
      "ses\022\026.google.protobuf.Empty\032 .ADBM.agent" +
      ".GetDatabasesResponse\022I\n\rcleanupBackup\022 " +
      ".ADBM.agent.CleanupBackupRequest\032\026.googl" +
      "e.protobuf.Empty\022U\n\023checkClusterStopped\022" +
      "&.ADBM.agent.CheckClusterStoppedRequest\032" +
      "\026.google.protobuf.Empty\022K\n\016recoverCluste" +
      "r\022!.ADBM.agent.RecoverClusterRequest\032\026.g" +
      "oogle.protobuf.Empty\022]\n\027createBackupConf" +
      "igFiles\022*.ADBM.agent.CreateBackupConfigF" +
      "ilesRequest\032\026.google.protobuf.Empty\022[\n\026c" +
      "reateStreamConfigFile\022).ADBM.agent.Creat" +
      "eStreamConfigFileRequest\032\026.google.protob" +
      "uf.Empty\022\\\n\027prepareSegmentsDataDirs\022).AD" +
      "BM.agent.PrepareSegmentDataDirsRequest\032\026" +
      ".google.protobuf.Empty\022W\n\024backupAdbConfi" +
      "gFiles\022\'.ADBM.agent.BackupAdbConfigFiles" +
      "Request\032\026.google.protobuf.Empty\022Y\n\025resto" +
      "reAdbConfigFiles\022(.ADBM.agent.RestoreAdb" +
      "ConfigFilesRequest\032\026.google.protobuf.Emp" +
      "ty\022d\n\032getAdbConfigFilesForBackup\022\026.googl" +
      "e.protobuf.Empty\032..ADBM.agent.GetAdbConf" +
      "igFilesForBackupResponse\022o\n replaceWithD" +
      "raftBackupConfigFile\0223.ADBM.agent.Replace" +
      "WithDraftBackupConfigFileRequest\032\026.googl" +
      "e.protobuf.Empty\022O\n\023verifyStorageAccess\022" +
      " .ADBM.agent.VerifyStorageRequest\032\026.goog" +
      "le.protobuf.Empty\022L\n\016actualizeRoles\022\026.go" +
      "ogle.protobuf.Empty\032\".ADBM.agent.Actuali" +
      "zeRolesResponse\022Q\n\021awaitSegmentReady\022$.A" +
      "DBM.agent.AwaitSegmentReadyRequest\032\026.goo" +
      "gle.protobuf.Empty\022Q\n\021awaitMirrorSynced\022" +
      "$.ADBM.agent.AwaitMirrorSyncedRequest\032\026." +
      "google.protobuf.Empty\022K\n\016recoverSegment\022" +
      "!.ADBM.agent.RecoverSegmentRequest\032\026.goo" +
      "gle.protobuf.Empty\022Q\n\021copyS3Certificate\022" +
      "$.ADBM.agent.CopyS3CertificateRequest\032\026." +
      "google.protobuf.Empty\022N\n\022startLogicalBac" +
      "kup\022 .ADBM.agent.LogicalBackupRequest\032\026." +
      "google.protobuf.Empty\022U\n\023deleteLogicalBa" +
      "ckup\022&.ADBM.agent.DeleteLogicalBackupRequ" +
      "est\032\026.google.protobuf.Empty\022P\n\023startLogi" +
      "calRestore\022!.ADBM.agent.LogicalRestoreRe" +
      "quest\032\026.google.protobuf.Empty\022]\n\027saveDDb" +
      "oostPluginConfig\022*.ADBM.agent.SaveDDboos" +
      "tPluginConfigRequest\032\026.google.protobuf.E" +
      "mpty\022S\n\022saveS3PluginConfig\022%.ADBM.agent." +
      "SaveS3PluginConfigRequest\032\026.google.proto" +
      "buf.Empty\022U\n\023fetchDataForRestore\022&.ADBM." +
      "agent.FetchDataForRestoreRequest\032\026.googl" +
      "e.protobuf.Empty\022G\n\014restoreTable\022\037.ADBM." +
      "agent.RestoreTableRequest\032\026.google.protob" +
      "uf.Empty\022M\n\017cleanupTempData\022\".ADBM.agent" +
      ".CleanupTempDataRequest\032\026.google.protobu" +
      "f.Empty\022T\n\026actualizeRolesForcibly\022\026.googl" +
      "e.protobuf.Empty\032\".ADBM.agent.ActualizeR" +
      "olesResponse\022Q\n\014getPgSetting\022\037.ADBM.agen" +
      "t.GetPgSettingRequest\032 .ADBM.agent.GetPg" +
      "SettingResponse\022G\n\014verifyBackup\022\037.ADBM.a" +
      "gent.VerifyBackupRequest\032\026.google.protob" +
      "uf.Empty\022Q\n\021checkStanzaExists\022$.ADBM.age" +
      "nt.CheckStanzaExistsRequest\032\026.google.pro" +
      "tobuf.Empty\022E\n\021downloadAgentFile\022\030.ADBM." +
      "common.FileRequest\032\026.google.protobuf.Emp" +
      "ty\022W\n\016getStorageInfo\022!.ADBM.agent.GetSto" +
      "rageInfoRequest\032\".ADBM.agent.GetStorageI" +
      "nfoResponseb\006proto3"
    };
    // Parses the bytes and resolves type references against the dependency array, which must match
    // the imports named inside the data. A mismatch makes the build throw, and class
    // initialization fails with it.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.EmptyProto.getDescriptor(),
          ADBM.agent.AdbmAgentModel.getDescriptor(),
          ADBM.common.AdbmCommonModel.getDescriptor(),
        });
    // These calls discard their results; they make sure each dependency class has finished its own
    // static initialization.
    com.google.protobuf.EmptyProto.getDescriptor();
    ADBM.agent.AdbmAgentModel.getDescriptor();
    ADBM.common.AdbmCommonModel.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
