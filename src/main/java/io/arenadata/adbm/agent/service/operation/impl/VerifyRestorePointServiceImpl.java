/*
 * For each segment backup named in the request, builds a pgbackrest restore-point verify request.
 * Each request shares the request's timeline, backup config and restore point name, and differs
 * only in stanza, segment and backup name. The checks run through the pgbackrest client on a
 * worker via the future executor and are awaited together with CompositeFuture.join. The answer
 * carries only the commands collected from the responses, with no body.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.operation.VerifyRestorePointService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Checks, for each segment backup at once, that the restore point of the request can be reached
 * from that backup.
 */
@Component
@RequiredArgsConstructor
public class VerifyRestorePointServiceImpl implements VerifyRestorePointService {
    private static final String OPERATION = AgentOperation.VERIFY_RESTORE_POINT.getName();

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;

    @Override
    public Future<AdbmGrpcResponse> execute(VerifyRestorePointRequest request) {
        // join waits for every check to complete and fails if any failed; an empty segment list
        // succeeds at once and gives a response with no commands. processResponses turns non-OK
        // responses into a failed future carrying a SegmentsException with one error per failed
        // segment.
        return CompositeFuture.join((List) request.getSegmentBackupNamesList().stream()
                        .map(segmentBackupInfo -> {
                            // The timeline comes from the request headers for every segment, not
                            // from the stanza name.
                            var verifyRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                                            request.getBackupConfigParam().getBackupConfigId(),
                                            request.getBackupConfigParam().getRepoHash(),
                                            false),
                                    new StanzaParam(segmentBackupInfo.getStanza().getName(),
                                            segmentBackupInfo.getStanza().getSegmentId()),
                                    segmentBackupInfo.getBackupName(),
                                    request.getRestorePointName());
                            return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.verify(verifyRequest));
                        })
                        .collect(Collectors.toList()))
                .compose(futureList -> HandleResponseUtil.processResponses(futureList.<VerifyRestorePointResponse>list(),
                        PgBackRestCommandType.VERIFY_RESTORE_POINT.getCommand()))
                .map(commands -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), commands));
    }
}
