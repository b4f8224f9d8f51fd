/*
 * Wraps the agent service's gRPC calls for Vert.x on both the client and the server side. On the
 * client, AdbmAgentServiceVertxStub forwards each request to the callback-style async stub from
 * AdbmAgentServiceGrpc and returns a Vert.x Future tied to the context captured when the stub was
 * built. On the server, a subclass of AdbmAgentServiceVertxImplBase overrides the methods it
 * serves, and bindService registers all 42 unary methods. Each registered method is paired with a
 * MethodHandlers that carries a fixed METHODID constant and the compression setting. When a
 * request arrives, MethodHandlers.invoke switches on that id, casts the request and observer to
 * the method's types and hands the overridden method to Vert.x's ServerCalls.oneToOne.
 */
package ADBM;

/**
 * Acts only as a container: the client stub, the server base class and the dispatcher reach each
 * other through static access, and all three depend on the same METHODID constants.
 */
public final class VertxAdbmAgentServiceGrpc {

  /**
   * Private, so the class is never instantiated and is used only through newVertxStub and its
   * nested types.
   */
  private VertxAdbmAgentServiceGrpc() {}

  /**
   * Entry point for callers. Call it on a thread that runs a Vert.x context, because the new stub
   * stores Vertx.currentContext() at construction and that method returns null on other threads.
   * Every Future the stub later returns is tied to whatever context was stored here.
   */
  public static AdbmAgentServiceVertxStub newVertxStub(io.grpc.Channel channel) {
    return new AdbmAgentServiceVertxStub(channel);
  }

  /**
   * Extends gRPC's AbstractStub, so the inherited option methods such as withDeadline or
   * withCompression work, and each one produces a new instance through build. Every RPC is handed
   * to the async delegate and turned into a Future, so callers chain results with Future methods
   * instead of writing StreamObserver callbacks. All calls exposed here send one request and
   * receive one reply.
   */
  public static final class AdbmAgentServiceVertxStub extends io.grpc.stub.AbstractStub<AdbmAgentServiceVertxStub> {

    /**
     * Issues the real RPCs. It is rebuilt with the same channel and call options whenever this
     * wrapper is copied, so options set on the wrapper reach the wire.
     */
    private AdbmAgentServiceGrpc.AdbmAgentServiceStub delegateStub;
    /**
     * Captured once per instance and passed to every oneToOne call. It is not refreshed
     * afterwards, so an instance keeps its original context even when a method is called from
     * another thread.
     */
    private final io.vertx.core.impl.ContextInternal ctx;

    /**
     * Used by newVertxStub. Both this stub and the delegate start with default call options.
     */
    private AdbmAgentServiceVertxStub(io.grpc.Channel channel) {
      super(channel);
      delegateStub = AdbmAgentServiceGrpc.newStub(channel);
      ctx = (io.vertx.core.impl.ContextInternal) io.vertx.core.Vertx.currentContext();
    }

    /**
     * Reached only through build. The delegate is rebuilt with callOptions so that, for example, a
     * deadline set on this wrapper also bounds the delegate's call. The context is captured again
     * from the thread that requests the copy rather than taken from the stub being copied.
     */
    private AdbmAgentServiceVertxStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
      delegateStub = AdbmAgentServiceGrpc.newStub(channel).build(channel, callOptions);
      ctx = (io.vertx.core.impl.ContextInternal) io.vertx.core.Vertx.currentContext();
    }

    /**
     * AbstractStub calls this for every option-changing method. Each such call therefore yields a
     * fresh wrapper with its own delegate and context, and the receiver is left unchanged.
     */
    @java.lang.Override
    protected AdbmAgentServiceVertxStub build(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AdbmAgentServiceVertxStub(channel, callOptions);
    }

    /**
     * Passes the request and a reference to the matching delegate method to ClientCalls.oneToOne,
     * which runs the call and yields a Future on ctx; every method below follows the same pattern.
     * The reply is protobuf Empty, so the Future's success or failure is the only outcome a caller
     * can read.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> executeCommand(ADBM.agent.CommandRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::executeCommand);
    }

    /**
     * Sends an ApplyBackupConfigRequest. The reply carries no data, so read the outcome from
     * whether the Future succeeds.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> applyConfig(ADBM.agent.ApplyBackupConfigRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::applyConfig);
    }

    /**
     * Served on the agent by the METHODID_VERIFY_RESTORE_POINT case. The request type here must
     * match the cast in that case, or the agent's invoke fails when it casts the request.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> verifyRestorePoint(ADBM.agent.VerifyRestorePointRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::verifyRestorePoint);
    }

    /**
     * The Future completes when the agent replies to the StartBackupRequest. Because the reply is
     * Empty, no progress of the backup itself comes back through this call.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> startBackup(ADBM.agent.StartBackupRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::startBackup);
    }

    /**
     * Empty reply. Chain follow-up work on the returned Future rather than blocking, because the
     * Future is tied to the stored context.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> terminate(ADBM.agent.TerminateRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::terminate);
    }

    /**
     * Despite the getter-style name, the declared reply type is Empty, so the Future yields no
     * backup data, only success or failure.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> getBackupInfo(ADBM.agent.GetBackupInfoRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getBackupInfo);
    }

    /**
     * Sends a StartRestoreRequest and gets an Empty reply. On the agent it is dispatched through
     * METHODID_START_RESTORE (6).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> startRestore(ADBM.agent.StartRestoreRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::startRestore);
    }

    /**
     * Empty reply. Its server counterpart is the METHODID_SAVE_S3SSL_CERTIFICATE case (7).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> saveS3SslCertificate(ADBM.agent.SaveS3SslCertificateRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::saveS3SslCertificate);
    }

    /**
     * One of the calls whose reply carries data. The Future yields a GetS3CaCertResponse, whose
     * name does not share the request's stem, so match on the declared types when pairing client
     * and server code.
     */
    public io.vertx.core.Future<ADBM.agent.GetS3CaCertResponse> getS3SslCertificatesDetails(ADBM.agent.GetS3SslCertificatesDetailsRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getS3SslCertificatesDetails);
    }

    /**
     * The request type is protobuf Empty. Callers still pass an instance, such as
     * Empty.getDefaultInstance(), because the request is handed straight to the delegate.
     */
    public io.vertx.core.Future<ADBM.agent.AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(com.google.protobuf.Empty request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getAdbSegmentConfigurations);
    }

    /**
     * Example path: a ClusterInfoRequest goes to delegateStub.getClusterInfo. On the agent,
     * bindService registered this RPC with a MethodHandlers holding id 10, whose switch case casts
     * the request and calls the overridden getClusterInfo. That method's
     * Future<ClusterInfoResponse> supplies the reply, which completes the Future returned here.
     */
    public io.vertx.core.Future<ADBM.agent.ClusterInfoResponse> getClusterInfo(ADBM.agent.ClusterInfoRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getClusterInfo);
    }

    /**
     * Takes an Empty request and returns a GetDatabasesResponse, so it is one of the calls whose
     * Future carries a payload.
     */
    public io.vertx.core.Future<ADBM.agent.GetDatabasesResponse> getDatabases(com.google.protobuf.Empty request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getDatabases);
    }

    /**
     * Empty reply. It is dispatched on the agent through METHODID_CLEANUP_BACKUP (12).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> cleanupBackup(ADBM.agent.CleanupBackupRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::cleanupBackup);
    }

    /**
     * The reply is Empty, so the result of the check can reach the caller only as the success or
     * failure of the Future.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> checkClusterStopped(ADBM.agent.CheckClusterStoppedRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::checkClusterStopped);
    }

    /**
     * Sends a RecoverClusterRequest. If this stub was copied with a deadline, that deadline also
     * applies to the delegate's call.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> recoverCluster(ADBM.agent.RecoverClusterRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::recoverCluster);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_CREATE_BACKUP_CONFIG_FILES (15).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> createBackupConfigFiles(ADBM.agent.CreateBackupConfigFilesRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::createBackupConfigFiles);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_CREATE_STREAM_CONFIG_FILE (16).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> createStreamConfigFile(ADBM.agent.CreateStreamConfigFileRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::createStreamConfigFile);
    }

    /**
     * The method name and the request type name differ slightly (PrepareSegmentDataDirsRequest).
     * Both must stay in step with the server case METHODID_PREPARE_SEGMENTS_DATA_DIRS.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> prepareSegmentsDataDirs(ADBM.agent.PrepareSegmentDataDirsRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::prepareSegmentsDataDirs);
    }

    /**
     * Empty reply. Its counterpart for the reverse direction is restoreAdbConfigFiles.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> backupAdbConfigFiles(ADBM.agent.BackupAdbConfigFilesRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::backupAdbConfigFiles);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_RESTORE_ADB_CONFIG_FILES (19).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> restoreAdbConfigFiles(ADBM.agent.RestoreAdbConfigFilesRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::restoreAdbConfigFiles);
    }

    /**
     * Takes an Empty request and returns a GetAdbConfigFilesForBackupResponse carrying the agent's
     * data.
     */
    public io.vertx.core.Future<ADBM.agent.GetAdbConfigFilesForBackupResponse> getAdbConfigFilesForBackup(com.google.protobuf.Empty request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getAdbConfigFilesForBackup);
    }

    /**
     * Sends a ReplaceWithDraftBackupConfigFileRequest and gets an Empty reply, dispatched through
     * id 21.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> replaceWithDraftBackupConfigFile(ADBM.agent.ReplaceWithDraftBackupConfigFileRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::replaceWithDraftBackupConfigFile);
    }

    /**
     * The request type is named VerifyStorageRequest, not after the method. The reply is Empty, so
     * the result is the Future's success or failure.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> verifyStorageAccess(ADBM.agent.VerifyStorageRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::verifyStorageAccess);
    }

    /**
     * Takes an Empty request and shares its reply type, ActualizeRolesResponse, with
     * actualizeRolesForcibly, yet the two are separate RPCs with separate server ids.
     */
    public io.vertx.core.Future<ADBM.agent.ActualizeRolesResponse> actualizeRoles(com.google.protobuf.Empty request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::actualizeRoles);
    }

    /**
     * The Future completes only when the agent replies, so any waiting happens on the agent. Use a
     * copy of this stub made with withDeadline to bound how long the caller waits.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> awaitSegmentReady(ADBM.agent.AwaitSegmentReadyRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::awaitSegmentReady);
    }

    /**
     * Same waiting pattern as awaitSegmentReady. Its only bound from this side is the call options
     * the stub was built with.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> awaitMirrorSynced(ADBM.agent.AwaitMirrorSyncedRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::awaitMirrorSynced);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_RECOVER_SEGMENT (26).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> recoverSegment(ADBM.agent.RecoverSegmentRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::recoverSegment);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_COPY_S3CERTIFICATE (27).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> copyS3Certificate(ADBM.agent.CopyS3CertificateRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::copyS3Certificate);
    }

    /**
     * The request type is LogicalBackupRequest. The Empty reply reports only whether the agent
     * accepted the call.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> startLogicalBackup(ADBM.agent.LogicalBackupRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::startLogicalBackup);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_DELETE_LOGICAL_BACKUP (29).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> deleteLogicalBackup(ADBM.agent.DeleteLogicalBackupRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::deleteLogicalBackup);
    }

    /**
     * The request type is LogicalRestoreRequest. It is dispatched on the agent through id 30.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> startLogicalRestore(ADBM.agent.LogicalRestoreRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::startLogicalRestore);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_SAVE_DDBOOST_PLUGIN_CONFIG (31).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> saveDDboostPluginConfig(ADBM.agent.SaveDDboostPluginConfigRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::saveDDboostPluginConfig);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_SAVE_S3PLUGIN_CONFIG (32).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> saveS3PluginConfig(ADBM.agent.SaveS3PluginConfigRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::saveS3PluginConfig);
    }

    /**
     * Sends a FetchDataForRestoreRequest. No data comes back through the Future, because the reply
     * is Empty.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> fetchDataForRestore(ADBM.agent.FetchDataForRestoreRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::fetchDataForRestore);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_RESTORE_TABLE (34).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> restoreTable(ADBM.agent.RestoreTableRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::restoreTable);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_CLEANUP_TEMP_DATA (35).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> cleanupTempData(ADBM.agent.CleanupTempDataRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::cleanupTempData);
    }

    /**
     * Same request and reply types as actualizeRoles but a distinct RPC, served through
     * METHODID_ACTUALIZE_ROLES_FORCIBLY (36).
     */
    public io.vertx.core.Future<ADBM.agent.ActualizeRolesResponse> actualizeRolesForcibly(com.google.protobuf.Empty request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::actualizeRolesForcibly);
    }

    /**
     * Returns a GetPgSettingResponse. The value asked for travels in the GetPgSettingRequest.
     */
    public io.vertx.core.Future<ADBM.agent.GetPgSettingResponse> getPgSetting(ADBM.agent.GetPgSettingRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getPgSetting);
    }

    /**
     * Empty reply. It is matched on the agent by METHODID_VERIFY_BACKUP (38).
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> verifyBackup(ADBM.agent.VerifyBackupRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::verifyBackup);
    }

    /**
     * Empty reply, so whether the checked item exists can show only as the Future's success or
     * failure.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> checkStanzaExists(ADBM.agent.CheckStanzaExistsRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::checkStanzaExists);
    }

    /**
     * The request type comes from the ADBM.common package rather than ADBM.agent. The reply is
     * Empty, so no file content is returned through this Future.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> downloadAgentFile(ADBM.common.FileRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::downloadAgentFile);
    }

    /**
     * Returns a GetStorageInfoResponse and is served through the last id,
     * METHODID_GET_STORAGE_INFO (41).
     */
    public io.vertx.core.Future<ADBM.agent.GetStorageInfoResponse> getStorageInfo(ADBM.agent.GetStorageInfoRequest request) {
      return io.vertx.grpc.stub.ClientCalls.oneToOne(ctx, request, delegateStub::getStorageInfo);
    }
  }

  /**
   * Base class for the agent-side implementation. A subclass overrides the methods it serves and
   * returns a Future holding the single reply, and the final bindService connects every method to
   * gRPC. Any method that is not overridden answers with UNIMPLEMENTED.
   */
  public static abstract class AdbmAgentServiceVertxImplBase implements io.grpc.BindableService {

    /**
     * Read only when bindService runs, where it is copied into each MethodHandlers. It is null
     * until withCompression is called.
     */
    private String compression;
    
    /**
     * Set whether the server will try to use a compressed response.
     *
     * @param compression the compression, e.g {@code gzip}
     */
    public AdbmAgentServiceVertxImplBase withCompression(String compression) {
      // Only stores the value. It affects handlers created by later bindService calls, so call it
      // before binding; a ServerServiceDefinition that is already built keeps the earlier value.
      this.compression = compression;
      // Returns this so configuration can be chained, e.g. new
      // MyImpl().withCompression("gzip").bindService().
      return this;
    }

    /**
     * Default for every server method: it throws a StatusRuntimeException with
     * Status.UNIMPLEMENTED instead of returning a Future. A subclass that serves executeCommand
     * overrides this and returns a Future<Empty>.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> executeCommand(ADBM.agent.CommandRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Override to serve applyConfig. Complete the returned Future with an Empty message on
     * success.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> applyConfig(ADBM.agent.ApplyBackupConfigRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> verifyRestorePoint(ADBM.agent.VerifyRestorePointRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> startBackup(ADBM.agent.StartBackupRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> terminate(ADBM.agent.TerminateRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * The reply type is Empty, so an override has no field through which to send backup data.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> getBackupInfo(ADBM.agent.GetBackupInfoRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> startRestore(ADBM.agent.StartRestoreRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> saveS3SslCertificate(ADBM.agent.SaveS3SslCertificateRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Overrides complete the Future with a GetS3CaCertResponse, which becomes the single reply
     * message.
     */
    public io.vertx.core.Future<ADBM.agent.GetS3CaCertResponse> getS3SslCertificatesDetails(ADBM.agent.GetS3SslCertificatesDetailsRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Receives the Empty request as sent by the client, so the override has no fields to read.
     */
    public io.vertx.core.Future<ADBM.agent.AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(com.google.protobuf.Empty request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Target of the id 10 case in invoke. An override returns a Future<ClusterInfoResponse>, and
     * that Future supplies the reply.
     */
    public io.vertx.core.Future<ADBM.agent.ClusterInfoResponse> getClusterInfo(ADBM.agent.ClusterInfoRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<ADBM.agent.GetDatabasesResponse> getDatabases(com.google.protobuf.Empty request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> cleanupBackup(ADBM.agent.CleanupBackupRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> checkClusterStopped(ADBM.agent.CheckClusterStoppedRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> recoverCluster(ADBM.agent.RecoverClusterRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> createBackupConfigFiles(ADBM.agent.CreateBackupConfigFilesRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> createStreamConfigFile(ADBM.agent.CreateStreamConfigFileRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> prepareSegmentsDataDirs(ADBM.agent.PrepareSegmentDataDirsRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> backupAdbConfigFiles(ADBM.agent.BackupAdbConfigFilesRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> restoreAdbConfigFiles(ADBM.agent.RestoreAdbConfigFilesRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Takes an Empty request and must yield a GetAdbConfigFilesForBackupResponse.
     */
    public io.vertx.core.Future<ADBM.agent.GetAdbConfigFilesForBackupResponse> getAdbConfigFilesForBackup(com.google.protobuf.Empty request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> replaceWithDraftBackupConfigFile(ADBM.agent.ReplaceWithDraftBackupConfigFileRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> verifyStorageAccess(ADBM.agent.VerifyStorageRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Shares its response type with actualizeRolesForcibly, but each has its own id and dispatch
     * case, so overriding one does not serve the other.
     */
    public io.vertx.core.Future<ADBM.agent.ActualizeRolesResponse> actualizeRoles(com.google.protobuf.Empty request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> awaitSegmentReady(ADBM.agent.AwaitSegmentReadyRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> awaitMirrorSynced(ADBM.agent.AwaitMirrorSyncedRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> recoverSegment(ADBM.agent.RecoverSegmentRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> copyS3Certificate(ADBM.agent.CopyS3CertificateRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> startLogicalBackup(ADBM.agent.LogicalBackupRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> deleteLogicalBackup(ADBM.agent.DeleteLogicalBackupRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> startLogicalRestore(ADBM.agent.LogicalRestoreRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> saveDDboostPluginConfig(ADBM.agent.SaveDDboostPluginConfigRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> saveS3PluginConfig(ADBM.agent.SaveS3PluginConfigRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> fetchDataForRestore(ADBM.agent.FetchDataForRestoreRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> restoreTable(ADBM.agent.RestoreTableRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> cleanupTempData(ADBM.agent.CleanupTempDataRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<ADBM.agent.ActualizeRolesResponse> actualizeRolesForcibly(com.google.protobuf.Empty request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Override to answer GetPgSettingRequest with a GetPgSettingResponse.
     */
    public io.vertx.core.Future<ADBM.agent.GetPgSettingResponse> getPgSetting(ADBM.agent.GetPgSettingRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> verifyBackup(ADBM.agent.VerifyBackupRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    public io.vertx.core.Future<com.google.protobuf.Empty> checkStanzaExists(ADBM.agent.CheckStanzaExistsRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * The parameter type comes from ADBM.common. The reply is Empty.
     */
    public io.vertx.core.Future<com.google.protobuf.Empty> downloadAgentFile(ADBM.common.FileRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Last bound method (id 41). Its Future yields a GetStorageInfoResponse.
     */
    public io.vertx.core.Future<ADBM.agent.GetStorageInfoResponse> getStorageInfo(ADBM.agent.GetStorageInfoRequest request) {
      throw new io.grpc.StatusRuntimeException(io.grpc.Status.UNIMPLEMENTED);
    }

    /**
     * Builds the definition a gRPC server uses. For each method descriptor from
     * AdbmAgentServiceGrpc, it registers an asyncUnaryCall around a new MethodHandlers holding
     * this instance, the method's id and the current compression. Because the method is final,
     * subclasses cannot drop or reroute entries. Each call returns a fresh definition with fresh
     * handlers.
     */
    public final io.grpc.ServerServiceDefinition bindService() {
      // Each descriptor must be paired with the METHODID for the same RPC, because the id alone
      // decides which overridden method receives requests for that descriptor. For example,
      // getGetClusterInfoMethod is paired with METHODID_GET_CLUSTER_INFO (10), which invoke maps
      // to getClusterInfo.
      return io.grpc.ServerServiceDefinition.builder(AdbmAgentServiceGrpc.getServiceDescriptor())
          .addMethod(
            AdbmAgentServiceGrpc.getExecuteCommandMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CommandRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_EXECUTE_COMMAND, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getApplyConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.ApplyBackupConfigRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_APPLY_CONFIG, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getVerifyRestorePointMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.VerifyRestorePointRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_VERIFY_RESTORE_POINT, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartBackupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.StartBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getTerminateMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.TerminateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_TERMINATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetBackupInfoMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.GetBackupInfoRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_GET_BACKUP_INFO, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartRestoreMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.StartRestoreRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_RESTORE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getSaveS3SslCertificateMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.SaveS3SslCertificateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_SAVE_S3SSL_CERTIFICATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetS3SslCertificatesDetailsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.GetS3SslCertificatesDetailsRequest,
                ADBM.agent.GetS3CaCertResponse>(
                  this, METHODID_GET_S3SSL_CERTIFICATES_DETAILS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetAdbSegmentConfigurationsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ADBM.agent.AdbSegmentConfigurationResponse>(
                  this, METHODID_GET_ADB_SEGMENT_CONFIGURATIONS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetClusterInfoMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.ClusterInfoRequest,
                ADBM.agent.ClusterInfoResponse>(
                  this, METHODID_GET_CLUSTER_INFO, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetDatabasesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ADBM.agent.GetDatabasesResponse>(
                  this, METHODID_GET_DATABASES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCleanupBackupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CleanupBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CLEANUP_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCheckClusterStoppedMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CheckClusterStoppedRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CHECK_CLUSTER_STOPPED, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRecoverClusterMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.RecoverClusterRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RECOVER_CLUSTER, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCreateBackupConfigFilesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CreateBackupConfigFilesRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CREATE_BACKUP_CONFIG_FILES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCreateStreamConfigFileMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CreateStreamConfigFileRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CREATE_STREAM_CONFIG_FILE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getPrepareSegmentsDataDirsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.PrepareSegmentDataDirsRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_PREPARE_SEGMENTS_DATA_DIRS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getBackupAdbConfigFilesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.BackupAdbConfigFilesRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_BACKUP_ADB_CONFIG_FILES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRestoreAdbConfigFilesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.RestoreAdbConfigFilesRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RESTORE_ADB_CONFIG_FILES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetAdbConfigFilesForBackupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ADBM.agent.GetAdbConfigFilesForBackupResponse>(
                  this, METHODID_GET_ADB_CONFIG_FILES_FOR_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getReplaceWithDraftBackupConfigFileMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.ReplaceWithDraftBackupConfigFileRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getVerifyStorageAccessMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.VerifyStorageRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_VERIFY_STORAGE_ACCESS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getActualizeRolesMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ADBM.agent.ActualizeRolesResponse>(
                  this, METHODID_ACTUALIZE_ROLES, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getAwaitSegmentReadyMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.AwaitSegmentReadyRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_AWAIT_SEGMENT_READY, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getAwaitMirrorSyncedMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.AwaitMirrorSyncedRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_AWAIT_MIRROR_SYNCED, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRecoverSegmentMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.RecoverSegmentRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RECOVER_SEGMENT, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCopyS3CertificateMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CopyS3CertificateRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_COPY_S3CERTIFICATE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartLogicalBackupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.LogicalBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_LOGICAL_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getDeleteLogicalBackupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.DeleteLogicalBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DELETE_LOGICAL_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getStartLogicalRestoreMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.LogicalRestoreRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_START_LOGICAL_RESTORE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getSaveDDboostPluginConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.SaveDDboostPluginConfigRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_SAVE_DDBOOST_PLUGIN_CONFIG, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getSaveS3PluginConfigMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.SaveS3PluginConfigRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_SAVE_S3PLUGIN_CONFIG, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getFetchDataForRestoreMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.FetchDataForRestoreRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_FETCH_DATA_FOR_RESTORE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getRestoreTableMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.RestoreTableRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_RESTORE_TABLE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCleanupTempDataMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CleanupTempDataRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CLEANUP_TEMP_DATA, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getActualizeRolesForciblyMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                com.google.protobuf.Empty,
                ADBM.agent.ActualizeRolesResponse>(
                  this, METHODID_ACTUALIZE_ROLES_FORCIBLY, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetPgSettingMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.GetPgSettingRequest,
                ADBM.agent.GetPgSettingResponse>(
                  this, METHODID_GET_PG_SETTING, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getVerifyBackupMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.VerifyBackupRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_VERIFY_BACKUP, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getCheckStanzaExistsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.CheckStanzaExistsRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_CHECK_STANZA_EXISTS, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getDownloadAgentFileMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.common.FileRequest,
                com.google.protobuf.Empty>(
                  this, METHODID_DOWNLOAD_AGENT_FILE, compression)))
          .addMethod(
            AdbmAgentServiceGrpc.getGetStorageInfoMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ADBM.agent.GetStorageInfoRequest,
                ADBM.agent.GetStorageInfoResponse>(
                  this, METHODID_GET_STORAGE_INFO, compression)))
          .build();
    }
  }

  /**
   * Dense ids from 0 through 41, one per RPC, shared by bindService and the switch in
   * MethodHandlers.invoke. The values must stay distinct, because two equal ids would be duplicate
   * case labels and fail to compile.
   */
  private static final int METHODID_EXECUTE_COMMAND = 0;
  private static final int METHODID_APPLY_CONFIG = 1;
  private static final int METHODID_VERIFY_RESTORE_POINT = 2;
  private static final int METHODID_START_BACKUP = 3;
  private static final int METHODID_TERMINATE = 4;
  private static final int METHODID_GET_BACKUP_INFO = 5;
  private static final int METHODID_START_RESTORE = 6;
  private static final int METHODID_SAVE_S3SSL_CERTIFICATE = 7;
  private static final int METHODID_GET_S3SSL_CERTIFICATES_DETAILS = 8;
  private static final int METHODID_GET_ADB_SEGMENT_CONFIGURATIONS = 9;
  /**
   * Id 10 is the one traced in the getClusterInfo example, registered alongside
   * getGetClusterInfoMethod.
   */
  private static final int METHODID_GET_CLUSTER_INFO = 10;
  private static final int METHODID_GET_DATABASES = 11;
  private static final int METHODID_CLEANUP_BACKUP = 12;
  private static final int METHODID_CHECK_CLUSTER_STOPPED = 13;
  private static final int METHODID_RECOVER_CLUSTER = 14;
  private static final int METHODID_CREATE_BACKUP_CONFIG_FILES = 15;
  private static final int METHODID_CREATE_STREAM_CONFIG_FILE = 16;
  private static final int METHODID_PREPARE_SEGMENTS_DATA_DIRS = 17;
  private static final int METHODID_BACKUP_ADB_CONFIG_FILES = 18;
  private static final int METHODID_RESTORE_ADB_CONFIG_FILES = 19;
  private static final int METHODID_GET_ADB_CONFIG_FILES_FOR_BACKUP = 20;
  private static final int METHODID_REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE = 21;
  private static final int METHODID_VERIFY_STORAGE_ACCESS = 22;
  /**
   * Distinct from METHODID_ACTUALIZE_ROLES_FORCIBLY even though both RPCs return
   * ActualizeRolesResponse.
   */
  private static final int METHODID_ACTUALIZE_ROLES = 23;
  private static final int METHODID_AWAIT_SEGMENT_READY = 24;
  private static final int METHODID_AWAIT_MIRROR_SYNCED = 25;
  private static final int METHODID_RECOVER_SEGMENT = 26;
  private static final int METHODID_COPY_S3CERTIFICATE = 27;
  private static final int METHODID_START_LOGICAL_BACKUP = 28;
  private static final int METHODID_DELETE_LOGICAL_BACKUP = 29;
  private static final int METHODID_START_LOGICAL_RESTORE = 30;
  private static final int METHODID_SAVE_DDBOOST_PLUGIN_CONFIG = 31;
  private static final int METHODID_SAVE_S3PLUGIN_CONFIG = 32;
  private static final int METHODID_FETCH_DATA_FOR_RESTORE = 33;
  private static final int METHODID_RESTORE_TABLE = 34;
  private static final int METHODID_CLEANUP_TEMP_DATA = 35;
  private static final int METHODID_ACTUALIZE_ROLES_FORCIBLY = 36;
  private static final int METHODID_GET_PG_SETTING = 37;
  private static final int METHODID_VERIFY_BACKUP = 38;
  private static final int METHODID_CHECK_STANZA_EXISTS = 39;
  private static final int METHODID_DOWNLOAD_AGENT_FILE = 40;
  /**
   * Highest id. With zero-based numbering, ids 0 through 41 make 42 entries, one for each method
   * bound in bindService.
   */
  private static final int METHODID_GET_STORAGE_INFO = 41;

  /**
   * Dispatcher used by every bound method, one instance per entry, with its behaviour chosen by
   * methodId. It implements all four gRPC handler interfaces, but bindService wraps it only with
   * asyncUnaryCall, so only the unary invoke overload is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Instance whose overridden methods handle the requests. It is the object that called
     * bindService.
     */
    private final AdbmAgentServiceVertxImplBase serviceImpl;
    /**
     * Fixed at construction. Selects the switch case in the unary invoke for every request this
     * handler receives.
     */
    private final int methodId;
    /**
     * Compression value captured at bind time and passed to each oneToOne call for the reply.
     */
    private final String compression;

    /**
     * Package-private and created only by bindService, one instance per registered method.
     */
    MethodHandlers(AdbmAgentServiceVertxImplBase serviceImpl, int methodId, String compression) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
      this.compression = compression;
    }

    /**
     * Called by gRPC once for each incoming unary request. The switch casts the generically typed
     * request and observer to the concrete types of the RPC named by methodId. It then passes
     * them, with compression and a reference to the matching service method, to Vert.x's
     * ServerCalls.oneToOne. The observer casts are unchecked generic casts, hence the warning
     * suppression.
     */
    @java.lang.Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Each case ends with break. Without it, control would fall into the next case and invoke a
      // second service method for the same request.
      switch (methodId) {
        case METHODID_EXECUTE_COMMAND:
          // The request cast is checked at run time and fails with ClassCastException if the
          // descriptor's message type differs. The observer cast is unchecked.
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CommandRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::executeCommand);
          break;
        case METHODID_APPLY_CONFIG:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.ApplyBackupConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::applyConfig);
          break;
        case METHODID_VERIFY_RESTORE_POINT:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.VerifyRestorePointRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::verifyRestorePoint);
          break;
        case METHODID_START_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.StartBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startBackup);
          break;
        case METHODID_TERMINATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.TerminateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::terminate);
          break;
        case METHODID_GET_BACKUP_INFO:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.GetBackupInfoRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::getBackupInfo);
          break;
        case METHODID_START_RESTORE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.StartRestoreRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startRestore);
          break;
        case METHODID_SAVE_S3SSL_CERTIFICATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.SaveS3SslCertificateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::saveS3SslCertificate);
          break;
        case METHODID_GET_S3SSL_CERTIFICATES_DETAILS:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.GetS3SslCertificatesDetailsRequest) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.GetS3CaCertResponse>) responseObserver,
              compression,
              serviceImpl::getS3SslCertificatesDetails);
          break;
        case METHODID_GET_ADB_SEGMENT_CONFIGURATIONS:
          // Empty-request methods still receive the Empty instance the client sent, cast like any
          // other request.
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.AdbSegmentConfigurationResponse>) responseObserver,
              compression,
              serviceImpl::getAdbSegmentConfigurations);
          break;
        case METHODID_GET_CLUSTER_INFO:
          // Case for id 10: the ClusterInfoRequest goes to serviceImpl.getClusterInfo, and the
          // ClusterInfoResponse it yields is written to the observer.
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.ClusterInfoRequest) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.ClusterInfoResponse>) responseObserver,
              compression,
              serviceImpl::getClusterInfo);
          break;
        case METHODID_GET_DATABASES:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.GetDatabasesResponse>) responseObserver,
              compression,
              serviceImpl::getDatabases);
          break;
        case METHODID_CLEANUP_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CleanupBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::cleanupBackup);
          break;
        case METHODID_CHECK_CLUSTER_STOPPED:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CheckClusterStoppedRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::checkClusterStopped);
          break;
        case METHODID_RECOVER_CLUSTER:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.RecoverClusterRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::recoverCluster);
          break;
        case METHODID_CREATE_BACKUP_CONFIG_FILES:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CreateBackupConfigFilesRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::createBackupConfigFiles);
          break;
        case METHODID_CREATE_STREAM_CONFIG_FILE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CreateStreamConfigFileRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::createStreamConfigFile);
          break;
        case METHODID_PREPARE_SEGMENTS_DATA_DIRS:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.PrepareSegmentDataDirsRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::prepareSegmentsDataDirs);
          break;
        case METHODID_BACKUP_ADB_CONFIG_FILES:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.BackupAdbConfigFilesRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::backupAdbConfigFiles);
          break;
        case METHODID_RESTORE_ADB_CONFIG_FILES:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.RestoreAdbConfigFilesRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::restoreAdbConfigFiles);
          break;
        case METHODID_GET_ADB_CONFIG_FILES_FOR_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.GetAdbConfigFilesForBackupResponse>) responseObserver,
              compression,
              serviceImpl::getAdbConfigFilesForBackup);
          break;
        case METHODID_REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.ReplaceWithDraftBackupConfigFileRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::replaceWithDraftBackupConfigFile);
          break;
        case METHODID_VERIFY_STORAGE_ACCESS:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.VerifyStorageRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::verifyStorageAccess);
          break;
        case METHODID_ACTUALIZE_ROLES:
          // This case and the one for id 36 cast the observer to the same response type, but they
          // call different service methods.
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.ActualizeRolesResponse>) responseObserver,
              compression,
              serviceImpl::actualizeRoles);
          break;
        case METHODID_AWAIT_SEGMENT_READY:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.AwaitSegmentReadyRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::awaitSegmentReady);
          break;
        case METHODID_AWAIT_MIRROR_SYNCED:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.AwaitMirrorSyncedRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::awaitMirrorSynced);
          break;
        case METHODID_RECOVER_SEGMENT:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.RecoverSegmentRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::recoverSegment);
          break;
        case METHODID_COPY_S3CERTIFICATE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CopyS3CertificateRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::copyS3Certificate);
          break;
        case METHODID_START_LOGICAL_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.LogicalBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startLogicalBackup);
          break;
        case METHODID_DELETE_LOGICAL_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.DeleteLogicalBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::deleteLogicalBackup);
          break;
        case METHODID_START_LOGICAL_RESTORE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.LogicalRestoreRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::startLogicalRestore);
          break;
        case METHODID_SAVE_DDBOOST_PLUGIN_CONFIG:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.SaveDDboostPluginConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::saveDDboostPluginConfig);
          break;
        case METHODID_SAVE_S3PLUGIN_CONFIG:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.SaveS3PluginConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::saveS3PluginConfig);
          break;
        case METHODID_FETCH_DATA_FOR_RESTORE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.FetchDataForRestoreRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::fetchDataForRestore);
          break;
        case METHODID_RESTORE_TABLE:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.RestoreTableRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::restoreTable);
          break;
        case METHODID_CLEANUP_TEMP_DATA:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CleanupTempDataRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::cleanupTempData);
          break;
        case METHODID_ACTUALIZE_ROLES_FORCIBLY:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.ActualizeRolesResponse>) responseObserver,
              compression,
              serviceImpl::actualizeRolesForcibly);
          break;
        case METHODID_GET_PG_SETTING:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.GetPgSettingRequest) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.GetPgSettingResponse>) responseObserver,
              compression,
              serviceImpl::getPgSetting);
          break;
        case METHODID_VERIFY_BACKUP:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.VerifyBackupRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::verifyBackup);
          break;
        case METHODID_CHECK_STANZA_EXISTS:
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.CheckStanzaExistsRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::checkStanzaExists);
          break;
        case METHODID_DOWNLOAD_AGENT_FILE:
          // The request cast targets the ADBM.common package, matching the client stub's parameter
          // type.
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.common.FileRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver,
              compression,
              serviceImpl::downloadAgentFile);
          break;
        case METHODID_GET_STORAGE_INFO:
          // Last case. Any id added above 41 needs a case here and an entry in bindService.
          io.vertx.grpc.stub.ServerCalls.oneToOne(
              (ADBM.agent.GetStorageInfoRequest) request,
              (io.grpc.stub.StreamObserver<ADBM.agent.GetStorageInfoResponse>) responseObserver,
              compression,
              serviceImpl::getStorageInfo);
          break;
        // Reached only for an id with no case. bindService never passes such an id, because every
        // id it uses has a case here, so the AssertionError signals a mismatch between the two.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming overload required by the streaming handler interfaces. No streaming RPC is bound,
     * so this overload is never reached through bindService's definition.
     */
    @java.lang.Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The switch has no cases, so any call throws. A streaming RPC would need a case here, a
      // different ServerCalls wrapper in bindService and its own METHODID.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

}
