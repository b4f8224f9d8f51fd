/*
 * Starts a pgBackRest backup for every stanza of a request, reads back the backup info for the
 * labels those runs produced, and returns it as a gRPC response. execute chains three stages.
 * startBackup fans out one blocking client call per stanza, and getBackupInfo fans out one info
 * call per returned start response. processGetBackupInfoResponses then turns the info into a
 * BackupInfoResponse or throws. Commands reported by the start responses are gathered during the
 * first stage and attached to the final response, along with this instance's host name.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.Stanza;
import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestBackupType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.operation.StartBackupService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.model.response.BackupInfoResponse;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component("startBackupService")
public class StartBackupServiceImpl implements StartBackupService {

    private final ApplicationInfoManager applicationInfoManager;
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final BackupInfoDetailsFactory backupInfoDetailsFactory;
    /**
     * Operation name sent with both the backup requests and the info requests.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_BACKUP.getName();

    public StartBackupServiceImpl(ApplicationInfoManager applicationInfoManager,
                                  FutureExecutor futureExecutor,
                                  PgBackRestClient pgBackRestClient,
                                  @Qualifier("backupInfoDetailsForCreateFactory")
                                          BackupInfoDetailsFactory backupInfoDetailsFactory) {
        this.applicationInfoManager = applicationInfoManager;
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.backupInfoDetailsFactory = backupInfoDetailsFactory;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(StartBackupRequest request) {
        // Filled in the first map and read in the last one. The last map runs only after the first
        // one succeeded, so the list is complete when it is used.
        List<AdbmGrpcCommand> commands = new ArrayList<>();
        return startBackup(request)
            .map(responses -> {
                commands.addAll(HandleResponseUtil.getCommands(responses));
                // The returned list becomes the start responses used for the info requests and for
                // the label filter. The info stage runs only after every backup has finished,
                // because it needs each response's stanza and backup label.
                return HandleResponseUtil.processResponsesWithResult(responses, OPERATION);
            })
            .compose(startBackupResponses -> getBackupInfo(request, startBackupResponses)
                .map(getBackupInfoResponses ->
                    processGetBackupInfoResponses(getBackupInfoResponses, startBackupResponses)))
            .map(backupInfoResponse -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), JsonObject.mapFrom(backupInfoResponse).encode(), commands));
    }

    private Future<List<StartBackupResponse>> startBackup(StartBackupRequest request) {
        // CompositeFuture.join waits for every per-stanza future to finish, then fails if any of
        // them failed; the raw List cast matches join's parameter type. Null results are dropped,
        // so the list can be shorter than the stanza list.
        return CompositeFuture.join(
            (List) request.getStanzaList().stream()
                .map(stanza -> {
                    // Each stanza gets its own request with the shared operation id, config and
                    // resume/delta flags. The request's backup type enum is mapped to the
                    // pgBackRest type by its constant name.
                    var startBackupRequest =
                        new io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                                request.getBackupConfigParam().getBackupConfigId(),
                                request.getBackupConfigParam().getRepoHash(),
                                false),
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                            PgBackRestBackupType.fromValue(request.getType().name()),
                            request.getResume(),
                            request.getDelta());
                    return startBackup(startBackupRequest);
                })
                .collect(Collectors.toList()))
            .map(futureList -> futureList.<StartBackupResponse>list().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    private Future<List<GetBackupInfoResponse>> getBackupInfo(final StartBackupRequest request,
                                                              final java.util.Collection<StartBackupResponse> startBackupResponses) {
        // One info request is made per start response, naming the stanza and label that response
        // reported. The prefix of the request's first stanza is used for every info request.
        // orElseThrow is evaluated only per response, and responses exist only when the request
        // had stanzas.
        return CompositeFuture.join(
            (List) startBackupResponses.stream()
                .map(response ->
                    new GetBackupInfoRequest(
                        request.getHeaders().getOperationId(),
                        OPERATION,
                        new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                            request.getBackupConfigParam().getBackupConfigId(),
                            request.getBackupConfigParam().getRepoHash(),
                            false),
                        response.getStanzaParam(),
                        request.getStanzaList().stream()
                            .map(Stanza::getPrefix)
                            .findFirst()
                            .orElseThrow(IllegalArgumentException::new),
                        response.getBackupLabel()))
                .map(this::getBackupInfo)
                .collect(Collectors.toList()))
            .map(futureList -> futureList.<GetBackupInfoResponse>list().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    private BackupInfoResponse processGetBackupInfoResponses(Collection<GetBackupInfoResponse> getBackupInfoResponses,
                                                             Collection<StartBackupResponse> startBackupResponses) {
        // allMatch is true for an empty collection, so with no info responses the result has an
        // empty detail list rather than an error.
        boolean allGetInfoResponsesSuccess = getBackupInfoResponses.stream()
            .allMatch(r -> r.getStatus() == PgBackRestExecutorStatus.OK);
        if (allGetInfoResponsesSuccess) {
            return getBackupInfoResponse(getBackupInfoResponses, startBackupResponses);
        } else {
            // Throwing inside the map callback fails the future returned by execute with this
            // exception.
            throw HandleResponseUtil.getSegmentsException(getBackupInfoResponses);
        }
    }

    private BackupInfoResponse getBackupInfoResponse(Collection<GetBackupInfoResponse> getBackupInfoResponses,
                                                     Collection<StartBackupResponse> startBackupResponses) {
        List<String> backupNames = startBackupResponses.stream()
            .map(StartBackupResponse::getBackupLabel)
            .collect(Collectors.toList());

        // Details from the factory are kept only when their backup name equals a label returned by
        // this run. For example, labels [L1] keep the detail named L1 and drop details for any
        // other name.
        List<BackupInfoDetail> backupInfoDtoList = backupInfoDetailsFactory.create(getBackupInfoResponses).stream()
            .filter(backupInfoDetail -> backupNames.contains(backupInfoDetail.getBackupName()))
            .collect(Collectors.toList());

        // The host name is read from this instance's service-registry metadata map.
        String segmentHostName = applicationInfoManager.getInfo()
            .getMetadata().get(InstanceMetadataType.HOST_NAME.getValue());

        return new BackupInfoResponse(segmentHostName, backupInfoDtoList);
    }

    private Future<StartBackupResponse> startBackup(io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest startBackupRequest) {
        // Wraps the synchronous pgBackRest call in a Future through futureExecutor, so the
        // per-stanza calls can be joined.
        return futureExecutor.tryExecuteBlocking(
            () -> pgBackRestClient.backup(startBackupRequest));
    }

    private Future<GetBackupInfoResponse> getBackupInfo(GetBackupInfoRequest getBackupInfoRequest) {
        return futureExecutor.tryExecuteBlocking(
            () -> pgBackRestClient.info(getBackupInfoRequest));
    }
}
