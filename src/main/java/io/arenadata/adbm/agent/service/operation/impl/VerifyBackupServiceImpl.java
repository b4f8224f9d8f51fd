/*
 * Builds one pgbackrest verify request for each backup set of the request and runs each through
 * the pgbackrest client on a worker via the future executor. All of them are awaited together with
 * CompositeFuture.join. The stanza name supplies both the stanza and its timeline. Once all
 * complete, every response must be OK; the body is then the JSON array of their results in request
 * order, and the commands are those collected from the responses.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.VerifyBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.operation.VerifyBackupService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Verifies each requested backup set of its stanza, all at once, and answers with the verify
 * result of each.
 */
@Component
@RequiredArgsConstructor
public class VerifyBackupServiceImpl implements VerifyBackupService {
    /**
     * The same operation name goes into every verify request built here.
     */
    private static final String OPERATION = AgentOperation.VERIFY_BACKUP.getName();

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;

    @Override
    public Future<AdbmGrpcResponse> execute(VerifyBackupRequest request) {
        // The raw List cast lets the list of typed futures pass to join. join waits for every
        // verify, even after one fails, and fails if any failed; with no backup sets it succeeds
        // at once and the body is an empty array. A non-OK response makes
        // processResponsesWithResult throw SegmentsException, which fails the mapped future with
        // the per-segment errors.
        return CompositeFuture.join((List) request.getVerifyBackupSetList().stream()
                        .map(verifyBackupSet -> {
                            // The timeline of a stanza is the one in its name.
                            var verifyBackupRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(Utils.getTimelineIdFromStanza(verifyBackupSet.getStanzaName()),
                                            verifyBackupSet.getBackupConfigParam().getBackupConfigId(),
                                            verifyBackupSet.getBackupConfigParam().getRepoHash(),
                                            false),
                                    new StanzaParam(verifyBackupSet.getStanzaName(), verifyBackupSet.getSegmentId()),
                                    verifyBackupSet.getBackupName());
                            return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.verify(verifyBackupRequest));
                        })
                        .collect(Collectors.toList()))
                .map(futureList -> HandleResponseUtil.processResponsesWithResult(futureList.<VerifyBackupResponse>list(),
                        PgBackRestCommandType.VERIFY_BACKUP.getCommand()))
                .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(),
                        Json.encode(getResults(responses)), HandleResponseUtil.getCommands(responses)));
    }

    /**
     * Keeps the order of the responses, which matches the order of the backup sets.
     */
    private static List<?> getResults(Collection<VerifyBackupResponse> responses) {
        return responses.stream()
                .map(VerifyBackupResponse::getResult)
                .collect(Collectors.toList());
    }
}
