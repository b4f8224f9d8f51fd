/*
 * Starts a pgBackRest restore for each segment backup named in a request and reports the outcome
 * as a gRPC response. executePerSegmentBackups builds one restore request per segment backup and
 * runs them together through blocking client calls. execute then passes the results through
 * HandleResponseUtil and encodes the RestoreInfoResponse built by mapToRestoreInfo.
 * getPgBackRestConfig decides whether each restore reads from a stream or from a backup repository
 * configuration.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestStreamConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.operation.StartRestoreService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.response.RestoreDetail;
import io.arenadata.adbm.common.model.response.RestoreInfoResponse;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StartRestoreServiceImpl implements StartRestoreService {
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final ApplicationInfoManager applicationInfoManager;
    /**
     * Operation name placed in each restore request; result processing in execute uses the
     * START_RESTORE command name instead.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_RESTORE.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(final StartRestoreRequest request) {
        // The commands and the restore details are both taken from the same processed response
        // list, so they describe the same segments.
        return executePerSegmentBackups(request)
            .map(responses -> HandleResponseUtil.processResponsesWithResult(responses, PgBackRestCommandType.START_RESTORE.getCommand()))
            .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), Json.encode(mapToRestoreInfo(responses)), HandleResponseUtil.getCommands(responses)));
    }

    private RestoreInfoResponse mapToRestoreInfo(Collection<StartRestoreResponse> responses) {
        // Each detail's restoreFinish is the clock time when this mapping runs, read separately
        // for each element, not a time reported by pgBackRest. The host name comes from this
        // instance's registry metadata.
        return RestoreInfoResponse.builder()
            .hostName(applicationInfoManager.getInfo().getMetadata().get(InstanceMetadataType.HOST_NAME.getValue()))
            .restoreDetails(responses.stream()
                .map(restoreResponse -> RestoreDetail.builder()
                    .stanza(restoreResponse.getStanzaParam().getStanza())
                    .segmentId(restoreResponse.getStanzaParam().getSegmentId())
                    .isMirror(restoreResponse.isMirror())
                    .message(restoreResponse.getMessage())
                    .restoreFinish(System.currentTimeMillis())
                    .build()
                )
                .collect(Collectors.toList())
            )
            .build();
    }

    private Future<Collection<StartRestoreResponse>> executePerSegmentBackups(final StartRestoreRequest request) {
        // join waits for all segment restores to finish and fails if any of them failed. Null
        // results are dropped, so the collection can be shorter than the segment list.
        return CompositeFuture.join(
            (List) request.getSegmentBackupNamesList().stream()
                .map(segmentBackupInfo -> {
                    // Database and excluded-database lists are copied into HashSets, so duplicate
                    // names collapse. The stanza role "m" marks the segment as a mirror; comparing
                    // from the literal gives false rather than an exception for a null role.
                    io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest requestDto =
                        new io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            getPgBackRestConfig(request),
                            new StanzaParam(
                                segmentBackupInfo.getStanza().getName(),
                                segmentBackupInfo.getStanza().getSegmentId()),
                            segmentBackupInfo.getBackupName(),
                            request.getRestorePointName(),
                            request.getPostgresTimeLineId(),
                            new HashSet<>(request.getDatabasesList()),
                            new HashSet<>(request.getExcludedDatabasesList()),
                            request.getIsDelta(),
                            request.getIsForce(),
                            request.getProcessCount(),
                            "m".equals(segmentBackupInfo.getStanza().getRole()),
                            request.getIsParallelMirrorRestore(),
                            request.getIsForStreamingRestorePoints(),
                            null,
                            null
                        );
                    return start(requestDto);
                })
                .collect(Collectors.toList())
        )
            .map(compositeFuture -> compositeFuture.<StartRestoreResponse>list()
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
            );
    }

    private PgBackRestConfig getPgBackRestConfig(StartRestoreRequest request) {
        // A stream restore needs only the stream id. Otherwise the backup config is built from the
        // header timeline id and the request's backup config id and repo hash.
        return request.getIsForStream() ?
            new PgBackRestStreamConfig(request.getStreamId()) :
            new PgBackRestBackupConfig(
                request.getHeaders().getTimelineId(),
                request.getBackupConfigParam().getBackupConfigId(),
                request.getBackupConfigParam().getRepoHash(),
                false);
    }

    private Future<StartRestoreResponse> start(final io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest requestDto) {
        // Wraps the synchronous restore call in a Future through futureExecutor, so the
        // per-segment results can be joined.
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.restore(requestDto));
    }

    public StartRestoreServiceImpl(final FutureExecutor futureExecutor,
                                   final PgBackRestClient pgBackRestClient,
                                   final ApplicationInfoManager applicationInfoManager) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.applicationInfoManager = applicationInfoManager;
    }
}
