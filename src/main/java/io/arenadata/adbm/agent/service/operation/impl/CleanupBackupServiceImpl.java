/*
 * Cleans up pgBackRest stanzas named in a cleanup request and turns the collected per-stanza
 * results into gRPC commands. Stanzas flagged needDelete are handled first, one at a time. Each
 * goes through a fixed chain of terminate, stanza-delete, resume and create stanza, and the chain
 * stops at the first step that is not OK. The remaining stanzas then have specific backups
 * expired. The expire work is grouped by stanza name: each group's chain is started, and the
 * groups are joined. Every blocking pgBackRest call goes through the FutureExecutor. One response
 * list is threaded through the delete and expire futures and receives every result. Every request
 * carries the header's operation id and the OPERATION name.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CleanUpStanza;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.SegmentBackup;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.operation.CleanupBackupService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("cleanupBackupService")
public class CleanupBackupServiceImpl implements CleanupBackupService {
    private static final Logger log = LoggerFactory.getLogger(CleanupBackupServiceImpl.class);
    /**
     * This name is sent as the operation in every pgBackRest request built here.
     */
    public static final String OPERATION = AgentOperation.CLEANUP_BACKUP.getName();

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;

    @Override
    public Future<AdbmGrpcResponse> execute(final CleanupBackupRequest request) {
        return Future.future(promise -> {

            List<CleanupBackupResponse> allResponses = new ArrayList<>();
            // This one mutable list is passed down each compose and appended by both the delete
            // and the expire phase.
            Future<List<CleanupBackupResponse>> lastFuture = Future.succeededFuture(allResponses);

            // Collecting into a Set collapses stanza entries that are equal into one.
            Set<CleanUpStanza> deleteStanzaCollection = request.getStanzaList().stream()
                    .filter(CleanUpStanza::getNeedDelete)
                    .collect(Collectors.toSet());
            if (!deleteStanzaCollection.isEmpty()) {
                // Expire only starts after every delete future succeeds. A non-OK delete becomes
                // an ERROR response rather than a failed future, so only an exception stops the
                // chain.
                lastFuture = lastFuture.compose(responses ->
                        startDelete(request, deleteStanzaCollection, responses));
            }

            Set<CleanUpStanza> expireStanzaCollection = request.getStanzaList().stream()
                    .filter(stanza -> !stanza.getNeedDelete())
                    .collect(Collectors.toSet());
            if (!expireStanzaCollection.isEmpty()) {
                // Maps each segment name to its backups. The key is later looked up by stanza
                // name, so a stanza named "seg1" uses the backups whose segment name is "seg1".
                Map<String, List<SegmentBackup>> stanzaBackupMap = request.getSegmentBackupList().stream()
                        .collect(Collectors.groupingBy(SegmentBackup::getSegmentName,
                                Collectors.toList()));
                lastFuture = lastFuture.compose(responses ->
                        startExpire(request, expireStanzaCollection, stanzaBackupMap, responses));
            }

            // The same list, now holding both phases' results, is converted into gRPC commands for
            // the success response.
            lastFuture.compose(this::processCleanupResponses)
                    .onSuccess(result -> {
                        log.info("CleanupBackup action finished with success");
                        promise.complete(HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), result));
                    })
                    .onFailure(error -> {
                        log.error("CleanupBackup action failed: " + error.getMessage(), error);
                        promise.fail(error);
                    });
        });
    }

    private Future<List<CleanupBackupResponse>> startExpire(final CleanupBackupRequest request,
                                                            final Collection<CleanUpStanza> stanzas,
                                                            final Map<String, List<SegmentBackup>> stanzaBackupMap,
                                                            final List<CleanupBackupResponse> allResponses) {
        List<Future> futures = new ArrayList<>();
        // Stanzas sharing a name, such as entries with different segment ids, form one group and
        // share that name's backup list.
        Map<String, List<CleanUpStanza>> groupedStanzas = stanzas.stream()
                .collect(Collectors.groupingBy(CleanUpStanza::getName));
        for (Map.Entry<String, List<CleanUpStanza>> stanzaGroup : groupedStanzas .entrySet()) {
            // A name with no listed backups gets an empty list, so its group future succeeds with
            // an empty response list.
            List<SegmentBackup> segmentBackups = Optional.ofNullable(stanzaBackupMap.get(stanzaGroup.getKey()))
                    .orElse(Collections.emptyList());
            futures.add(getStanzaFuture(request, stanzaGroup.getValue(), segmentBackups));
        }
        // join waits for every group even if one fails, and fails if any did. On success, each
        // group's list is appended in the order the futures were added.
        return CompositeFuture.join(futures).map(cf -> {
            cf.list().forEach(e -> allResponses.addAll((List<CleanupBackupResponse>) e));
            return allResponses;
        });
    }

    private Future<List<CleanupBackupResponse>> getStanzaFuture(CleanupBackupRequest request, List<CleanUpStanza> stanzas,
                                                                List<SegmentBackup> segmentBackups) {
        // Each group starts its own list. Groups therefore never append to the same list
        // concurrently, and their results are merged only after the join.
        Future<List<CleanupBackupResponse>> stanzaFuture = Future.succeededFuture(new ArrayList<>());
        for (CleanUpStanza stanza : stanzas) {
            for (SegmentBackup segmentBackup : segmentBackups) {
                // Issues one expire per stanza, segment backup and backup name. For example, 2
                // stanzas and one segment backup holding 3 names give 6 expire calls.
                for (String backupName : segmentBackup.getBackupNameList()) {
                    val cleanupBackupRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestBackupConfig(
                                    stanza.getTimelineId(),
                                    stanza.getBackupConfigParam().getBackupConfigId(),
                                    stanza.getBackupConfigParam().getRepoHash(),
                                    false),
                            new StanzaParam(segmentBackup.getSegmentName(), stanza.getSegmentId()),
                            backupName
                    );
                    // Chaining with compose makes the calls in a group run one after another, each
                    // appending to the group's list.
                    stanzaFuture = stanzaFuture.compose(responses -> expire(cleanupBackupRequest, responses));
                }
            }
        }
        return stanzaFuture;
    }

    private Future<List<CleanupBackupResponse>> expire(
            io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest cleanupBackupRequest,
            List<CleanupBackupResponse> resList) {
        return futureExecutor.tryExecuteBlocking(() -> {
            // The response is kept whatever its status. Only an exception fails the group's chain.
            CleanupBackupResponse result = pgBackRestClient.expire(cleanupBackupRequest);
            resList.add(result);
            return resList;
        });
    }

    private Future<List<AdbmGrpcCommand>> processCleanupResponses(List<CleanupBackupResponse> allResponses) {
        log.info("Cleanup allStanzaResponses: {}", allResponses);
        return HandleResponseUtil.processResponses(allResponses, PgBackRestCommandType.CLEANUP_BACKUP.getCommand());
    }




    private Future<List<CleanupBackupResponse>> startDelete(final CleanupBackupRequest request,
                                            final Collection<CleanUpStanza> stanzas,
                                            final List<CleanupBackupResponse> allResponses) {
        Future<List<CleanupBackupResponse>> lastFuture = Future.succeededFuture(allResponses);
        for (CleanUpStanza stanza : stanzas) {
            // Deletes run one stanza at a time, and each appends to the shared list before the
            // next one starts.
            lastFuture = lastFuture.compose(responses -> stanzaDelete(request, stanza, responses));
        }
        return lastFuture;
    }

    private Future<List<CleanupBackupResponse>> stanzaDelete(final CleanupBackupRequest request,
                                             final CleanUpStanza stanza,
                                             final List<CleanupBackupResponse> resList) {
        return futureExecutor.tryExecuteBlocking(() -> {
            BaseResponse response = getStanzaDeleteResponse(request, stanza);
            // An OK result keeps status OK with a null error. Any other status is reported as
            // ERROR with the step's error. The executed commands are kept in both cases.
            CleanupBackupResponse result = PgBackRestExecutorStatus.OK.equals(response.getStatus()) ?
                    new CleanupBackupResponse(
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                            PgBackRestExecutorStatus.OK,
                            "",
                            null,
                            response.getCommands()) :
                    new CleanupBackupResponse(
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                            PgBackRestExecutorStatus.ERROR,
                            "",
                            response.getError(),
                            response.getCommands());
            resList.add(result);
            return resList;
        });
    }

    private BaseResponse getStanzaDeleteResponse(final CleanupBackupRequest request, final CleanUpStanza stanza) {
        List<PgBackrestCommandExecutor> executors = getExecutors(request, stanza);
        StanzaParam backupStanzaParam = new StanzaParam(stanza.getName(), stanza.getSegmentId());
        List<String> executedCommands = new ArrayList<>();
        // Steps run in list order and stop at the first non-OK result. The commands run so far are
        // accumulated across the steps.
        for (PgBackrestCommandExecutor cmdExecutor : executors) {
            BaseResponse response = cmdExecutor.execute();
            executedCommands.addAll(response.getCommands());
            if (!PgBackRestExecutorStatus.OK.equals(response.getStatus())) {
                // Only a failed stanza-delete triggers a resume after the earlier stop. The
                // resume's own status is not checked, and the status returned is still
                // stanza-delete's. Failures in the other steps return without a resume.
                if (cmdExecutor.getCommandType() == PgBackRestCommandType.STANZA_DELETE) {
                    log.info("Pgbackrest stanza-delete command executed with result: {}", response);
                    ResumeBackupResponse resumeBackupResponse = resumeBackup(request, stanza);
                    executedCommands.addAll(resumeBackupResponse.getCommands());
                    log.info("Pgbackrest start command executed with result: {}", resumeBackupResponse);
                }
                return new BaseResponse(backupStanzaParam, response.getStatus(), response.getError(), executedCommands);
            }
        }
        // Reached only when all four steps returned OK.
        return new BaseResponse(backupStanzaParam, PgBackRestExecutorStatus.OK, executedCommands);
    }

    private List<PgBackrestCommandExecutor> getExecutors(CleanupBackupRequest request, CleanUpStanza stanza) {
        StanzaParam backupStanzaParam = new StanzaParam(stanza.getName(), stanza.getSegmentId());
        PgBackRestBackupConfig backupConfigParam = new PgBackRestBackupConfig(
                stanza.getTimelineId(),
                stanza.getBackupConfigParam().getBackupConfigId(),
                stanza.getBackupConfigParam().getRepoHash(),
                false);

        String operationId = request.getHeaders().getOperationId();
        // List.of fixes the step order. The suppliers are lazy, so no call runs until execute is
        // invoked in getStanzaDeleteResponse.
        return List.of(
                PgBackrestCommandExecutor.of(PgBackRestCommandType.TERMINATE, () ->
                        pgBackRestClient.stop(
                                new TerminateRequest(
                                        operationId,
                                        OPERATION,
                                        backupConfigParam,
                                        new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                        true))),
                PgBackrestCommandExecutor.of(PgBackRestCommandType.STANZA_DELETE, () ->
                        pgBackRestClient.stanzaDelete(
                                new StanzaDeleteRequest(
                                        operationId,
                                        OPERATION,
                                        backupConfigParam,
                                        backupStanzaParam))),
                PgBackrestCommandExecutor.of(PgBackRestCommandType.RESUME_BACKUP, () ->
                        resumeBackup(request, stanza)),
                PgBackrestCommandExecutor.of(PgBackRestCommandType.CREATE_STANZA, () ->
                        pgBackRestClient.createStanza(
                                new CreateStanzaRequest(
                                        operationId,
                                        OPERATION,
                                        backupConfigParam,
                                        backupStanzaParam)))
        );
    }

    private ResumeBackupResponse resumeBackup(CleanupBackupRequest request, CleanUpStanza stanza) {
        // Builds the start request from the stanza's own timeline and backup config, the same
        // values used by getExecutors.
        return pgBackRestClient.start(new ResumeBackupRequest(
                request.getHeaders().getOperationId(), OPERATION,
                new PgBackRestBackupConfig(stanza.getTimelineId(),
                        stanza.getBackupConfigParam().getBackupConfigId(),
                        stanza.getBackupConfigParam().getRepoHash(),
                        false),
                new StanzaParam(stanza.getName(), stanza.getSegmentId())));
    }

    public CleanupBackupServiceImpl(final FutureExecutor futureExecutor,
                                    final PgBackRestClient pgBackRestClient) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
    }

    /**
     * Pairs a step type with a deferred pgBackRest call, so the caller can tell which step
     * returned a non-OK result.
     */
    private static class PgBackrestCommandExecutor {
        private final PgBackRestCommandType commandType;
        private final Supplier<BaseResponse> commandSupplier;

        private PgBackrestCommandExecutor(PgBackRestCommandType commandType, Supplier<BaseResponse> commandSupplier) {
            this.commandType = commandType;
            this.commandSupplier = commandSupplier;
        }

        public BaseResponse execute() {
            // Each invocation makes the pgBackRest call again. Nothing is cached.
            return commandSupplier.get();
        }

        public static PgBackrestCommandExecutor of(PgBackRestCommandType commandType, Supplier<BaseResponse> processFunction) {
            return new PgBackrestCommandExecutor(commandType, processFunction);
        }

        public PgBackRestCommandType getCommandType() {
            return commandType;
        }
    }


}
