/*
 * Exposes the agent's gRPC API by forwarding each RPC to a handler on the Vert.x event bus,
 * addressed by the name of an AgentOperation. Most RPCs are fire-and-forget: processRequest
 * converts the request to JSON, attaches the request's headers message as JSON in a delivery
 * header, sends it, and at once returns an Empty result. The query RPCs instead use
 * eventBus().request, wait for the reply and parse its body back into the protobuf response type.
 * Any failure on either path reaches the gRPC caller as an INTERNAL status. processCachedMessages
 * separately re-sends requests held by the message cache, marking them as coming from the cache.
 */
package io.arenadata.adbm.agent.grpc;

import ADBM.VertxAdbmAgentServiceGrpc;
import ADBM.agent.ActualizeRolesResponse;
import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.AwaitMirrorSyncedRequest;
import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.CheckClusterStoppedRequest;
import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.ClusterInfoRequest;
import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.CommandRequest;
import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.GetAdbConfigFilesForBackupResponse;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetDatabasesResponse;
import ADBM.agent.GetPgSettingRequest;
import ADBM.agent.GetPgSettingResponse;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.GetStorageInfoRequest;
import ADBM.agent.GetStorageInfoResponse;
import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRestoreRequest;
import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.agent.RestoreTableRequest;
import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.StartRestoreRequest;
import ADBM.agent.TerminateRequest;
import ADBM.agent.VerifyBackupRequest;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.FileRequest;

import com.google.protobuf.Empty;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@DependsOn("coreVertx")
@Component
public class VertxGrpcAdbmAgentService extends VertxAdbmAgentServiceGrpc.AdbmAgentServiceVertxImplBase {
    private static final Logger log = LoggerFactory.getLogger(VertxGrpcAdbmAgentService.class);
    /**
     * The single %s receives the exception message; String.format prints "null" there when the
     * exception carries no message.
     */
    private static final String EVENTBUS_ERROR_MESSAGE = "Failed to send message to event bus: %s";
    private final Vertx vertx;
    /**
     * Holds cached operation contexts keyed by string. Each context has an operation address and a
     * list of requests with body, headers and stanza names; in this class only
     * processCachedMessages reads it.
     */
    private final CacheMessageService<String, MessageContext<String>> cacheMessageService;

    public VertxGrpcAdbmAgentService(@Qualifier("coreVertx") Vertx vertx, CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        this.vertx = vertx;
        this.cacheMessageService = cacheMessageService;
    }

    /**
     * Re-sends every request of every cached context to the address given by its operation, using
     * the stored body and the already serialised headers string, so nothing is converted to JSON
     * again. It uses send, so no reply is awaited and no failure comes back here. Nothing in this
     * method removes entries from the cache, so calling it twice sends each cached request twice.
     */
    public void processCachedMessages() {
        cacheMessageService.getAll().forEach(context ->
                context.getRequests()
                        .forEach(request -> {
                            // Stanza names are logged per request so each replayed message can be
                            // matched to the stanzas it targets.
                            log.info("Sending cached request for operation: {}, stanzas: {}", context.getOperationId(), request.getStanzaNames());
                            // The IS_FROM_CACHE header set to "true" is the only thing that tells
                            // a handler this message is a replay rather than a fresh gRPC call.
                            vertx.eventBus()
                                    .send(context.getOperation(), request.getBody(), new DeliveryOptions()
                                            .addHeader(MessageMetadata.HEADERS.getHeader(), request.getHeaders())
                                            .addHeader(MessageMetadata.IS_FROM_CACHE.getHeader(), "true"));
                        }));
    }

    /**
     * The returned future only shows that the message was handed to the event bus, not that the
     * command ran or succeeded. The request's headers field is serialised a second time on its own
     * and sent as a delivery header, in addition to being part of the JSON body.
     */
    @Override
    public Future<Empty> executeCommand(CommandRequest request) {
        return processRequest(AgentOperation.EXECUTE_COMMAND.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> saveS3SslCertificate(SaveS3SslCertificateRequest request) {
        return processRequest(AgentOperation.SAVE_S3_SSL_CERTIFICATE.getName(), request, request.getHeaders());
    }

    /**
     * Request-reply pattern shared by the query RPCs: the request is sent as JSON, the reply body
     * is parsed into the response type, and any failure is rethrown as INTERNAL so the gRPC call
     * ends with an error status.
     */
    @Override
    public Future<GetS3CaCertResponse> getS3SslCertificatesDetails(GetS3SslCertificatesDetailsRequest request) {
        try {
            final var handlerAddress = AgentOperation.GET_S3_SSL_CERTIFICATES_DETAILS.getName();
            // request() completes only when a handler replies. It fails if no handler is
            // registered, if the reply does not arrive within the default DeliveryOptions timeout,
            // or if the handler fails the message.
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(this::getS3CaCertResponse).otherwise(failure -> {
                        // otherwise runs after map, so it turns both event-bus failures and JSON
                        // parse failures from the map step into a StatusRuntimeException. Throwing
                        // inside the function makes the resulting future fail with that exception.
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    /**
     * Assumes the reply body's toString() is the JSON form of GetS3CaCertResponse. An exception
     * thrown here escapes from map and fails the mapped future.
     */
    private GetS3CaCertResponse getS3CaCertResponse(Message<Object> objectMessage) {
        try {
            return ProtoUtil.jsonToProtobuf(objectMessage.body().toString(), GetS3CaCertResponse.newBuilder());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * The Empty request is also serialised to JSON, so the handler receives the JSON of an empty
     * message rather than no body.
     */
    @Override
    public Future<AdbSegmentConfigurationResponse> getAdbSegmentConfigurations(Empty request) {
        try {
            final var handlerAddress = AgentOperation.GET_ADB_SEGMENT_CONFIGURATIONS.getName();
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(this::getAdbSegmentConfigurationMessage)
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    /**
     * Same parsing as the other reply helpers: a reply that is not valid JSON for this type fails
     * the future and ends as INTERNAL.
     */
    private AdbSegmentConfigurationResponse getAdbSegmentConfigurationMessage(Message<Object> objectMessage) {
        try {
            return ProtoUtil.jsonToProtobuf(objectMessage.body().toString(), AdbSegmentConfigurationResponse.newBuilder());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Follows the same request-reply pattern; only the address and the response type differ.
     */
    @Override
    public Future<ClusterInfoResponse> getClusterInfo(ClusterInfoRequest request) {
        try {
            final var handlerAddress = AgentOperation.GET_CLUSTER_INFO.getName();
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(this::getClusterInfoMessage)
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    private ClusterInfoResponse getClusterInfoMessage(Message<Object> objectMessage) {
        try {
            return ProtoUtil.jsonToProtobuf(objectMessage.body().toString(), ClusterInfoResponse.newBuilder());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public Future<Empty> applyConfig(ApplyBackupConfigRequest request) {
        return processRequest(AgentOperation.APPLY_CONFIG.getName(), request, request.getHeaders());
    }

    /**
     * The RPC completes as soon as the start message is sent, so a successful response means only
     * that the message was dispatched, not that the backup began.
     */
    @Override
    public Future<Empty> startBackup(StartBackupRequest request) {
        return processRequest(AgentOperation.START_BINARY_BACKUP.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> terminate(TerminateRequest request) {
        // Sent the same way as any other operation; nothing here cancels or waits on work already
        // running, and ordering relative to that work is up to the handler.
        return processRequest(AgentOperation.TERMINATE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> verifyRestorePoint(VerifyRestorePointRequest request) {
        return processRequest(AgentOperation.VERIFY_RESTORE_POINT.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> startRestore(final StartRestoreRequest request) {
        return processRequest(AgentOperation.START_BINARY_RESTORE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> cleanupBackup(CleanupBackupRequest request) {
        return processRequest(AgentOperation.CLEANUP_BACKUP.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> checkClusterStopped(final CheckClusterStoppedRequest request) {
        return processRequest(AgentOperation.CHECK_CLUSTER_STOPPED.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> getBackupInfo(GetBackupInfoRequest request) {
        return processRequest(AgentOperation.GET_BACKUP_INFO.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> verifyBackup(VerifyBackupRequest request) {
        return processRequest(AgentOperation.VERIFY_BACKUP.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> recoverCluster(RecoverClusterRequest request) {
        return processRequest(AgentOperation.RECOVER_CLUSTER.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> createBackupConfigFiles(CreateBackupConfigFilesRequest request) {
        return processRequest(AgentOperation.CREATE_PGBACKREST_CONFIG_FILES.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> createStreamConfigFile(CreateStreamConfigFileRequest request) {
        return processRequest(AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> backupAdbConfigFiles(BackupAdbConfigFilesRequest request) {
        return processRequest(AgentOperation.BACKUP_ADB_CONFIG_FILES.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> restoreAdbConfigFiles(RestoreAdbConfigFilesRequest request) {
        return processRequest(AgentOperation.RESTORE_ADB_CONFIG_FILES.getName(), request, request.getHeaders());
    }

    /**
     * Query RPC: the reply JSON is parsed into GetAdbConfigFilesForBackupResponse by
     * getAdbFilesForBackupResponse.
     */
    @Override
    public Future<GetAdbConfigFilesForBackupResponse> getAdbConfigFilesForBackup(Empty request) {
        try {
            final var handlerAddress = AgentOperation.GET_ADB_FILES_FOR_BACKUP.getName();
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(this::getAdbFilesForBackupResponse)
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    private GetAdbConfigFilesForBackupResponse getAdbFilesForBackupResponse(Message<Object> objectMessage) {
        try {
            return ProtoUtil.jsonToProtobuf(objectMessage.body().toString(), GetAdbConfigFilesForBackupResponse.newBuilder());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public Future<Empty> replaceWithDraftBackupConfigFile(ReplaceWithDraftBackupConfigFileRequest request) {
        return processRequest(AgentOperation.REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> prepareSegmentsDataDirs(PrepareSegmentDataDirsRequest request) {
        return processRequest(AgentOperation.PREPARE_SEGMENTS_DATA_DIRS.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> verifyStorageAccess(VerifyStorageRequest request) {
        return processRequest(AgentOperation.VERIFY_STORAGE_ACCESS.getName(), request, request.getHeaders());
    }

    @Override
    public Future<ActualizeRolesResponse> actualizeRoles(Empty request) {
        try {
            final var handlerAddress = AgentOperation.ACTUALIZE_ROLES.getName();
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(message -> (ActualizeRolesResponse) ProtoUtil.jsonToProtobuf(message.body().toString(), ActualizeRolesResponse.newBuilder()))
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    /**
     * Same flow and response type as actualizeRoles; only the handler address differs.
     */
    @Override
    public Future<ActualizeRolesResponse> actualizeRolesForcibly(Empty request) {
        try {
            final var handlerAddress = AgentOperation.ACTUALIZE_ROLES_FORCIBLY.getName();
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(message -> (ActualizeRolesResponse) ProtoUtil.jsonToProtobuf(message.body().toString(), ActualizeRolesResponse.newBuilder()))
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    /**
     * Fire-and-forget like the others, so the RPC does not block until the segment is ready. Any
     * waiting is done by the handler, not by this call.
     */
    @Override
    public Future<Empty> awaitSegmentReady(AwaitSegmentReadyRequest request) {
        return processRequest(AgentOperation.AWAIT_SEGMENT_READY.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> awaitMirrorSynced(AwaitMirrorSyncedRequest request) {
        return processRequest(AgentOperation.AWAIT_MIRROR_SYNCED.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> startLogicalBackup(LogicalBackupRequest request) {
        return processRequest(AgentOperation.LOGICAL_BACKUP.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> startLogicalRestore(LogicalRestoreRequest request) {
        return processRequest(AgentOperation.LOGICAL_RESTORE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> recoverSegment(RecoverSegmentRequest request) {
        return processRequest(AgentOperation.RECOVER_SEGMENT.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> copyS3Certificate(CopyS3CertificateRequest request) {
        return processRequest(AgentOperation.COPY_S3_CERTIFICATE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> deleteLogicalBackup(DeleteLogicalBackupRequest request) {
        return processRequest(AgentOperation.DELETE_LOGICAL_BACKUP.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> saveDDboostPluginConfig(SaveDDboostPluginConfigRequest request) {
        return processRequest(AgentOperation.SAVE_DDBOOST_CONFIG.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> saveS3PluginConfig(SaveS3PluginConfigRequest request) {
        return processRequest(AgentOperation.SAVE_S3_PLUGIN_CONFIG.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> fetchDataForRestore(FetchDataForRestoreRequest request) {
        return processRequest(AgentOperation.FETCH_DATA_FOR_RESTORE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> restoreTable(RestoreTableRequest request) {
        return processRequest(AgentOperation.RESTORE_TABLE.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> cleanupTempData(CleanupTempDataRequest request) {
        return processRequest(AgentOperation.CLEANUP_TEMP_DATA.getName(), request, request.getHeaders());
    }

    /**
     * Query RPC whose reply is parsed by getDatabasesMessage; an empty request still travels as
     * JSON.
     */
    @Override
    public Future<GetDatabasesResponse> getDatabases(Empty request) {
        try {
            final var handlerAddress = AgentOperation.GET_DATABASES.getName();
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(this::getDatabasesMessage)
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    private GetDatabasesResponse getDatabasesMessage(Message<Object> objectMessage) {
        try {
            return ProtoUtil.jsonToProtobuf(objectMessage.body().toString(), GetDatabasesResponse.newBuilder());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public Future<GetPgSettingResponse> getPgSetting(GetPgSettingRequest request) {
        try {
            final var handlerAddress = AgentOperation.GET_PG_SETTING.getName();
            // Reply parsing is delegated to getPgSettingResponse, which is declared further down,
            // after checkStanzaExists and downloadAgentFile.
            return vertx.eventBus().request(handlerAddress, ProtoUtil.protobufToJson(request))
                    .map(this::getPgSettingResponse)
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    @Override
    public Future<Empty> checkStanzaExists(CheckStanzaExistsRequest request) {
        return processRequest(AgentOperation.CHECK_STANZA_EXISTS.getName(), request, request.getHeaders());
    }

    @Override
    public Future<Empty> downloadAgentFile(FileRequest request) {
        // FileRequest comes from the common package but is dispatched like the agent requests.
        // Because the response is Empty, no file content comes back through this RPC.
        return processRequest(AgentOperation.DOWNLOAD_FILE.getName(), request, request.getHeaders());
    }

    /**
     * Helper for getPgSetting: it parses the reply body's string form into GetPgSettingResponse
     * and lets any parse exception propagate.
     */
    private GetPgSettingResponse getPgSettingResponse(Message<Object> objectMessage) {
        try {
            return ProtoUtil.jsonToProtobuf(objectMessage.body().toString(), GetPgSettingResponse.newBuilder());
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public Future<GetStorageInfoResponse> getStorageInfo(GetStorageInfoRequest request) {
        try {
            final var handlerAddress = AgentOperation.GET_STORAGE_INFO.getName();
            // Unlike every other method here, the protobuf object itself is sent rather than its
            // JSON. Vert.x must therefore be able to encode that type, and the reply body is cast
            // straight to GetStorageInfoResponse. A reply of any other type makes the cast throw,
            // and otherwise then turns that into INTERNAL.
            return vertx.eventBus().request(handlerAddress, request)
                    .map(message -> (GetStorageInfoResponse) message.body())
                    .otherwise(failure -> {
                        throw getStatusRuntimeException(failure);
                    });
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    /**
     * Shared fire-and-forget path. The request body and the headers message are each converted to
     * JSON, the headers go under the HEADERS delivery header, and the message is sent without
     * waiting for a reply. The caller gets success once send returns, and gets INTERNAL only if
     * serialisation or dispatch throws synchronously.
     */
    private Future<Empty> processRequest(String handlerAddress,
                                         com.google.protobuf.Message request,
                                         com.google.protobuf.Message headers) {
        try {
            vertx.eventBus()
                    .send(handlerAddress, ProtoUtil.protobufToJson(request), new DeliveryOptions()
                            .addHeader(MessageMetadata.HEADERS.getHeader(), ProtoUtil.protobufToJson(headers)));
            // The succeeded future is built right after send, so whatever the handler does later
            // can never change the gRPC response.
            return Future.succeededFuture(Empty.newBuilder().build());
        } catch (Exception e) {
            log.error(String.format(EVENTBUS_ERROR_MESSAGE, e.getMessage()), e);
            return Future.failedFuture(getStatusRuntimeException(e));
        }
    }

    /**
     * Wraps any throwable as gRPC INTERNAL, using its message as the description and keeping it as
     * the cause. For example, a failure with message "timeout" reaches the client as INTERNAL:
     * timeout; a null message gives a status with no description.
     */
    private StatusRuntimeException getStatusRuntimeException(Throwable e) {
        return Status.INTERNAL.withDescription(e.getMessage())
                .withCause(e)
                .asRuntimeException();
    }
}
