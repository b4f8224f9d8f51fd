/*
 * Answers three agent requests by running pgBackRest's info call through the client on the
 * blocking executor and turning the result into gRPC responses. execute builds one info request
 * per stanza and chains the calls so they run one after another and append to one shared list. It
 * fails with a segments exception unless every result is OK; otherwise it returns a
 * BackupInfoResponse, the host name plus details, encoded as JSON. check runs a single info call
 * and reports whether the named stanza exists. executeForProgress runs a single info call and
 * turns held backup or restore locks into per-segment progress entries that share one timestamp.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupInfoSet;
import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetBackupInfoStanza;
import ADBM.agent.PgBackrestProgressRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcProgressResponse;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.AdbmProgress;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.ProcessDetail;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.operation.GetBackupInfoService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.model.response.BackupInfoResponse;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("getBackupInfoService")
public class GetBackupInfoServiceImpl implements GetBackupInfoService {
    private final static Logger log = LoggerFactory.getLogger(GetBackupInfoServiceImpl.class);

    /**
     * MISSING_STANZA is searched for as a substring of the status message of the stanza's own
     * entry in check; NO_STANZA is the error text returned when it is found.
     */
    protected static final String MISSING_STANZA = "missing stanza";
    protected static final String NO_STANZA = "No stanza created.";

    private final ApplicationInfoManager applicationInfoManager;
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final BackupInfoDetailsFactory backupInfoDetailsFactory;

    /**
     * Operation names placed in every pgBackRest request built here, so the call is tagged as a
     * backup-info or a progress query.
     */
    private final static String OPERATION = AgentOperation.GET_BACKUP_INFO.getName();
    private final static String PROGRESS_OPERATION = AgentOperation.PGBACKREST_PROGRESS.getName();

    /**
     * The qualifier picks the "backupInfoDetailsForGetFactory" bean, which decides how raw
     * responses become BackupInfoDetail entries.
     */
    public GetBackupInfoServiceImpl(ApplicationInfoManager applicationInfoManager,
                                    FutureExecutor futureExecutor,
                                    PgBackRestClient pgBackRestClient,
                                    @Qualifier("backupInfoDetailsForGetFactory")
                                            BackupInfoDetailsFactory backupInfoDetailsFactory) {
        this.applicationInfoManager = applicationInfoManager;
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.backupInfoDetailsFactory = backupInfoDetailsFactory;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(GetBackupInfoRequest request) {
        // This list is filled as a side effect inside processGetBackupInfoResponses during the
        // first map and read by the second map, so the two maps must stay in this order.
        final List<AdbmGrpcCommand> commands = new ArrayList<>();
        return this.getBackupInfo(request)
                .map(responses -> processGetBackupInfoResponses(responses, commands))
                .map(backupInfoResponse -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), JsonObject.mapFrom(backupInfoResponse).encode(), commands));
    }

    @Override
    public Future<AdbmGrpcResponse> check(CheckStanzaExistsRequest request) {
        final Stanza stanza = request.getStanza();
        // One info request for one stanza: the timeline id is parsed from the stanza name, the
        // repo hash is empty, the draft flag comes from the request and the backup set is null.
        final io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest backupInfoRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest(request.getHeaders().getOperationId(),
                OPERATION, new PgBackRestBackupConfig(Utils.getTimelineIdFromStanza(stanza.getName()), request.getBackupConfigId(), "", false, request.getIsDraft()), new StanzaParam(stanza.getName(), stanza.getSegmentId()), stanza.getPrefix(), null);
        // The blocking call's result goes to getCheckStanzaResponse whatever its status; only an
        // exception thrown by the client fails the future.
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.info(backupInfoRequest)).map(response -> getCheckStanzaResponse(request, response, stanza));
    }

    @Override
    public Future<AdbmGrpcProgressResponse> executeForProgress(PgBackrestProgressRequest progressRequest) {
        // The timeline id and prefix come from the first stanza only, so the request must carry at
        // least one stanza or index 0 throws.
        final io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest getBackupInfoRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest(progressRequest.getHeaders().getOperationId(), PROGRESS_OPERATION,
                new PgBackRestBackupConfig(
                        Utils.getTimelineIdFromStanza(progressRequest.getStanza(0).getName()),
                        progressRequest.getBackupConfigParam().getBackupConfigId(),
                        progressRequest.getBackupConfigParam().getRepoHash(), false),
                progressRequest.getStanza(0).getPrefix(),
                true);

        // Maps stanza name to role for the progress entries; two stanzas with the same name make
        // toMap throw and fail the call.
        Map<String, String> stanzaRoles = progressRequest.getStanzaList().stream()
                .collect(Collectors.toMap(Stanza::getName, Stanza::getRole));
        // Captured once before the call so every progress entry in this response carries the same
        // timestamp.
        long timestamp = System.currentTimeMillis();
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.info(getBackupInfoRequest))
                .map(gbi -> {
                    AdbmGrpcProgressResponse.Builder builder = AdbmGrpcProgressResponse.newBuilder();
                    List<AdbmProgress> list;
                    // The progress type picks which lock detail is read from each entry; any other
                    // type throws inside map, which fails the returned future.
                    switch (progressRequest.getType()) {
                        case BACKUP: {
                            list = parseProgress(progressRequest, gbi, GetBackupInfoServiceImpl::getBackup, stanzaRoles,
                                    timestamp);
                            break;
                        }
                        case RESTORE: {
                            list = parseProgress(progressRequest, gbi, GetBackupInfoServiceImpl::getRestore, stanzaRoles,
                                    timestamp);
                            break;
                        }
                        default:
                            throw new UnsupportedOperationException("Unknown progress type " + progressRequest.getType());
                    }
                    return builder.addAllProgress(list)
                            .setHeaders(progressRequest.getHeaders())
                            .build();
                })
                .onSuccess(response -> log.debug("Produced progress reponse {}", response));
    }

    /**
     * Keeps only entries whose chosen lock is held and has a non-zero size; held entries of size 0
     * are logged and dropped. For example, a held lock with size 100 and sizeCplt 40 becomes total
     * 100, complete 40, while a held lock of size 0 gives no entry. The segment id is derived from
     * the first stanza's prefix and the entry name, and the role is looked up by entry name.
     */
    private static List<AdbmProgress> parseProgress(PgBackrestProgressRequest progressRequest, GetBackupInfoResponse gbi,
                                                    Function<BackupInfo, ProcessDetail> getDetails,
                                                    Map<String, String> stanzaRoles,
                                                    long timestamp) {
        return gbi.getBackupInfo()
                .stream()
                .filter(bi -> getDetails.apply(bi).getHeld())
                .peek(bi -> {
                    if (getDetails.apply(bi).getSize() == 0) {
                        log.warn("Zero size in progress for {}", bi);
                    }
                })
                .filter(bi -> getDetails.apply(bi).getSize() != 0)
                .map(bi -> AdbmProgress.newBuilder()
                        .setSegmentId(Utils.getSegmentIdFromStanza(progressRequest.getStanza(0).getPrefix(), bi.getName()))
                        .setRole(stanzaRoles.get(bi.getName()))
                        .setTotal(getDetails.apply(bi).getSize())
                        .setComplete(getDetails.apply(bi).getSizeCplt())
                        .setTimestamp(timestamp)
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Returns the backup lock detail, or a placeholder with held set to false when the entry, its
     * status, its lock or the backup lock is null, so the held filter drops such entries instead
     * of throwing.
     */
    private static ProcessDetail getBackup(BackupInfo bi) {
        if (bi != null
                && bi.getStatus() != null
                && bi.getStatus().getLock() != null
                && bi.getStatus().getLock().getBackup() != null) {
            return bi.getStatus().getLock().getBackup();
        } else {
            ProcessDetail processDetail = new ProcessDetail();
            processDetail.setHeld(false);
            return processDetail;
        }
    }

    /**
     * Same as getBackup but for the restore lock.
     */
    private static ProcessDetail getRestore(BackupInfo bi) {
        if (bi != null
                && bi.getStatus() != null
                && bi.getStatus().getLock() != null
                && bi.getStatus().getLock().getRestore() != null) {
            return bi.getStatus().getLock().getRestore();
        } else {
            ProcessDetail processDetail = new ProcessDetail();
            processDetail.setHeld(false);
            return processDetail;
        }
    }

    /**
     * Maps segment id to backup set, where a repeated segment id makes toMap throw, and a stanza
     * with no matching set gets null. The chain starts from a succeeded future holding an empty
     * list, and each compose waits for the previous call, so info calls run one at a time in
     * stanza order and all fill the same list.
     */
    private Future<List<GetBackupInfoResponse>> getBackupInfo(GetBackupInfoRequest request) {
        Map<Integer, String> backupSetMap = request.getBackupInfoSetList()
                .stream()
                .collect(Collectors.toMap(BackupInfoSet::getSegmentId, BackupInfoSet::getBackupSet));
        Future<List<GetBackupInfoResponse>> lastFuture = Future.succeededFuture(new ArrayList<>());
        for (GetBackupInfoStanza stanza : request.getStanzaList()) {
            io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest getBackupInfoRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest(
                    request.getHeaders().getOperationId(),
                    OPERATION,
                    new PgBackRestBackupConfig(
                            Utils.getTimelineIdFromStanza(stanza.getName()),
                            stanza.getBackupConfigParam().getBackupConfigId(),
                            stanza.getBackupConfigParam().getRepoHash(),
                            false),
                    new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                    stanza.getPrefix(),
                    backupSetMap.get(stanza.getSegmentId()));

            // A failed call fails the chain, and the calls for the remaining stanzas never run.
            lastFuture = lastFuture.compose(responses -> getBackupInfo(getBackupInfoRequest, responses));
        }
        return lastFuture;
    }

    /**
     * allMatch is true for an empty list, so a request with no stanzas yields a success with no
     * details. A single non-OK response turns the whole list into the exception built by
     * getSegmentsException.
     */
    private BackupInfoResponse processGetBackupInfoResponses(List<GetBackupInfoResponse> getBackupInfoResponses, List<AdbmGrpcCommand> commands) {
        final boolean allGetInfoResponsesSuccess = getBackupInfoResponses.stream().allMatch(r -> r.getStatus() == PgBackRestExecutorStatus.OK);
        if (allGetInfoResponsesSuccess) {
            commands.addAll(HandleResponseUtil.getCommands(getBackupInfoResponses));
            return getBackupInfoResponse(getBackupInfoResponses);
        } else {
            throw HandleResponseUtil.getSegmentsException(getBackupInfoResponses);
        }
    }

    /**
     * The host name is read from the instance metadata under the HOST_NAME key, so the response
     * says which host produced the details.
     */
    private BackupInfoResponse getBackupInfoResponse(List<GetBackupInfoResponse> getBackupInfoResponses) {
        List<BackupInfoDetail> backupInfoDtoList = backupInfoDetailsFactory.create(getBackupInfoResponses);
        String segmentHostName = applicationInfoManager.getInfo()
                .getMetadata().get(InstanceMetadataType.HOST_NAME.getValue());
        return new BackupInfoResponse(segmentHostName, backupInfoDtoList);
    }

    /**
     * Runs one info call on the blocking executor, appends its result to the list passed in and
     * returns that same list for the next step in the chain.
     */
    private Future<List<GetBackupInfoResponse>> getBackupInfo(io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest request, List<GetBackupInfoResponse> resList) {
        return futureExecutor.tryExecuteBlocking(() -> {
            final GetBackupInfoResponse result = pgBackRestClient.info(request);
            resList.add(result);
            return resList;
        });
    }

    /**
     * Commands tagged with the stanza's segment id are attached in every branch. On an OK status,
     * success is false with NO_STANZA only if an entry named after the stanza has a status message
     * containing MISSING_STANZA; otherwise it is true. On any other status, the response carries
     * the client's error message.
     */
    private static AdbmGrpcResponse getCheckStanzaResponse(CheckStanzaExistsRequest request, GetBackupInfoResponse response, Stanza stanza) {
        List<AdbmGrpcCommand> commands = HandleResponseUtil.getCommands(response.getCommands(), stanza.getSegmentId());
        if (response.getStatus() == PgBackRestExecutorStatus.OK) {
            boolean noStanzaCreated = response.getBackupInfo().stream()
                    .filter(backupInfo -> backupInfo.getName().equals(stanza.getName()))
                    .anyMatch(backupInfo -> backupInfo.getStatus().getMessage().contains(MISSING_STANZA));
            if (noStanzaCreated) {
                return AdbmGrpcResponse.newBuilder()
                        .setHeaders(request.getHeaders())
                        .setSuccess(false)
                        .addError(AdbmGrpcError.newBuilder()
                                .setSegmentId(stanza.getSegmentId())
                                .setMessage(NO_STANZA)
                                .build())
                        .addAllCommands(commands)
                        .build();
            }
            return AdbmGrpcResponse.newBuilder()
                    .setHeaders(request.getHeaders())
                    .setSuccess(true)
                    .addAllCommands(commands)
                    .build();
        } else {
            return AdbmGrpcResponse.newBuilder()
                    .setHeaders(request.getHeaders())
                    .setSuccess(false)
                    .addError(AdbmGrpcError.newBuilder()
                            .setSegmentId(stanza.getSegmentId())
                            .setMessage(response.getError().getMessage())
                            .build())
                    .addAllCommands(commands)
                    .build();
        }
    }
}
