/*
 * Handles a terminate request in one of two modes, chosen by the request's kill flag. With the
 * flag set, it takes all pgBackRest processes the provider reports, kills those still running in
 * parallel on a blocking worker, and reports the joined success messages and kill commands; it
 * fails when there is nothing to kill or when every kill failed. Without the flag, it runs three
 * per-stanza rounds in a fixed order: a pgBackRest stop for each stanza, then a pgBackRest start
 * (resume), then a psql pg_stop_backup() on each stanza's port. Each round is a
 * CompositeFuture.join, so it waits for all of its futures before the chain moves on, and any
 * failure ends the chain. The checked resume responses become the message of the final success
 * response.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.service.operation.TerminateService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.agent.utils.ProcessUtil;
import io.arenadata.adbm.common.model.response.AgentResponseWithMessage;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("terminateService")
public class TerminateServiceImpl implements TerminateService {
    private static final Logger log = LoggerFactory.getLogger(TerminateServiceImpl.class);
    private static final String MESSAGE_DELIMITER = ",";
    /**
     * Shared by both "nothing to kill" cases: a process already finished before the kill, and a
     * kill that reports "No such process".
     */
    private static final String NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE = "There is no running process for key: %s";
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final PgBackRestProcessProvider pgBackRestProcessProvider;
    private final PgBackRestProcessService processService;
    private final BashCommandExecutor commandExecutor;
    /**
     * Sent as the operation name in every stop and resume request built below.
     */
    private static final String OPERATION = AgentOperation.TERMINATE.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(TerminateRequest request) {
        // Kill mode: the result depends only on local processes, and the stanza list is not used.
        if (request.getKill()) {
            return terminatePgBackRestProcesses()
                    .map(this::processKillResults)
                    .map(killedProcessesResult -> getSuccessGrpcResponse(request, killedProcessesResult));
        } else {
            // Each compose runs only if the previous step succeeded, so a failing stop response
            // stops the start round from running. The checked stop output itself is discarded,
            // while the checked resume responses are passed through stopBackup unchanged to become
            // the response message.
            return stop(request)
                    .map(terminateResponses -> HandleResponseUtil.processResponsesWithResult(terminateResponses,
                            PgBackRestCommandType.TERMINATE.getCommand()))
                    .compose(responses -> start(request))
                    .map(resumeBackupResponses -> HandleResponseUtil.processResponsesWithResult(resumeBackupResponses,
                            PgBackRestCommandType.RESUME_BACKUP.getCommand()))
                    .compose(responses -> stopBackup(request, responses))
                    .map(responses -> HandleResponseUtil.getSuccessGrpcResponseWithMessage(request.getHeaders(), responses));
        }
    }

    private Future<List<ProcessKillResult>> terminatePgBackRestProcesses() {
        // Runs on a blocking worker, so the process checks and kill calls do not run on the event
        // loop. The provider's collection is copied into a new list before use.
        return futureExecutor.tryExecuteBlocking(() -> {
            List<PgBackRestProcess> pgBackRestProcesses = new ArrayList<>(pgBackRestProcessProvider.getAll());
            if (pgBackRestProcesses.isEmpty()) {
                // Throwing inside the blocking task fails the returned future, so the caller gets
                // a failure instead of an empty report.
                throw new IllegalStateException("There are no running pgBackRest processes");
            }

            // Does not throw per element, because killProcess turns every error into a failed
            // result; Collectors.toList keeps the provider's order even though the stream is
            // parallel.
            return pgBackRestProcesses.parallelStream()
                    .map(this::killProcess)
                    .collect(Collectors.toList());
        });
    }

    private ProcessKillSuccessResults processKillResults(List<ProcessKillResult> killResults) {
        // noneMatch would also be true for an empty list, but the list is never empty here because
        // terminatePgBackRestProcesses rejects that case. Example: with 3 results and 1 success,
        // the success branch keeps that one message and command; with 0 successes, all 3 error
        // messages are joined with ",".
        boolean isAllProcessKillResultsFails = killResults.stream().noneMatch(ProcessKillResult::isSuccess);

        if (isAllProcessKillResultsFails) {
            String responsesErrorMessage = killResults.stream()
                    .filter(r -> !r.isSuccess())
                    .map(ProcessKillResult::getErrorMessage)
                    .collect(Collectors.joining(MESSAGE_DELIMITER));
            // Thrown inside map, this fails the future that execute returns.
            throw new IllegalStateException("Processing terminate request errors:\n" + responsesErrorMessage);

        } else {
            // Messages and kill commands are taken from the successful results only: a failed
            // one has neither.
            return new ProcessKillSuccessResults(killResults.stream()
                    .filter(ProcessKillResult::isSuccess)
                    .map(ProcessKillResult::getSuccessMessage)
                    .collect(Collectors.joining(MESSAGE_DELIMITER)),
                    killResults.stream()
                            .filter(ProcessKillResult::isSuccess)
                            .map(ProcessKillResult::getKillCommand)
                            .collect(Collectors.toList()));
        }
    }

    private AdbmGrpcResponse getSuccessGrpcResponse(TerminateRequest request,
                                                    ProcessKillSuccessResults killedProcessesResult) {
        // The body is the JSON-encoded AgentResponseWithMessage, with the joined success messages
        // after a fixed prefix and an empty list. The kill commands are passed separately as the
        // last argument.
        return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                JsonObject.mapFrom(new AgentResponseWithMessage(
                        "Killed pgBackRest processes: " + killedProcessesResult.getMessage(),
                        Collections.emptyList()))
                        .encode(),
                killedProcessesResult.getKillCommands());
    }

    private ProcessKillResult killProcess(PgBackRestProcess process) {
        // Computed before the try block so the catch block can name the process in its message.
        String processKey = ProcessUtil.getProcessKey(process);
        try {
            // A process that has already finished gets a failure result, and no kill is attempted
            // for it.
            boolean isRunning = !processService.isProcessFinished(process);

            if (isRunning) {
                return killPgBackRestProcess(process, processKey);
            } else {
                return ProcessKillResult.builder()
                        .isSuccess(false)
                        .errorMessage(String.format(NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE, processKey))
                        .build();
            }
        } catch (Exception e) {
            // Catches both errors from the finished-check and errors rethrown by
            // killPgBackRestProcess, so one bad process never fails the whole parallel stream.
            String errMsg = "Error in killing pgBackRest process for key: " + processKey;
            log.error(errMsg,e);
            return ProcessKillResult.builder()
                    .isSuccess(false)
                    .errorMessage(errMsg)
                    .build();
        }
    }

    private ProcessKillResult killPgBackRestProcess(PgBackRestProcess process, final String processKey) throws Exception {
        try {
            String killCommand = processService.killProcess(process);
            // Marked as terminating only after processService.killProcess returned without
            // throwing.
            process.setTerminating(true);
            return ProcessKillResult.builder()
                    .isSuccess(true)
                    .successMessage(String.format("Process killed successfully for key: %s", processKey))
                    .killCommand(killCommand)
                    .build();
        } catch (Exception e) {
            // Covers a process that exits between the running-check and the kill. It is reported
            // like an already finished process rather than as an error.
            if (e.getMessage().contains("No such process")) {
                return ProcessKillResult.builder()
                        .isSuccess(false)
                        .errorMessage(String.format(NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE, processKey))
                        .build();
            }
            // Any other kill error goes to the catch block in killProcess, which logs it and turns
            // it into a failed result.
            throw e;
        }
    }

    /**
     * Builds one pgBackRest-level TerminateRequest per stanza, a separate DTO type from the gRPC
     * request of the same name. It copies the operation id, timeline, backup config id, repo hash
     * and force flag from the gRPC request and takes name and segment id from the stanza. The raw
     * List casts let typed futures go into CompositeFuture.join. Null results are dropped before
     * the list is returned.
     */
    private Future<List<TerminateResponse>> stop(TerminateRequest request) {
        return CompositeFuture
                .join((List) request
                        .getStanzaList()
                        .stream()
                        .map(stanza -> {
                            io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest terminateRequest =
                                    new io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest(
                                            request.getHeaders().getOperationId(),
                                            OPERATION,
                                            new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                                                    request.getBackupConfigParam().getBackupConfigId(),
                                                    request.getBackupConfigParam().getRepoHash(),
                                                    false),
                                            new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                            request.getForce());
                            return stop(terminateRequest);
                        })
                        .collect(Collectors.toList()))
                .map(futureList -> (List) futureList.list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * Same per-stanza fan-out as the stop round, but it builds ResumeBackupRequest objects, which
     * carry no force flag.
     */
    private Future<List<ResumeBackupResponse>> start(TerminateRequest request) {
        return CompositeFuture
                .join((List) request
                        .getStanzaList()
                        .stream()
                        .map(stanza -> {
                            ResumeBackupRequest resumeBackupRequest = new ResumeBackupRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                                            request.getBackupConfigParam().getBackupConfigId(),
                                            request.getBackupConfigParam().getRepoHash(),
                                            false),
                                    new StanzaParam(stanza.getName(), stanza.getSegmentId()));
                            return start(resumeBackupRequest);
                        })
                        .collect(Collectors.toList()))
                .map(futureList -> (List) futureList.list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * Issues pg_stop_backup on every stanza port and, once all have completed, hands back the
     * given resume responses untouched.
     */
    private Future<Collection<ResumeBackupResponse>> stopBackup(TerminateRequest request, Collection<ResumeBackupResponse> responses) {
        return CompositeFuture
                .join((List) request
                        .getStanzaList()
                        .stream()
                        .map(stanza -> stopBackup(stanza.getPort()))
                        .collect(Collectors.toList()))
                .map(compositeFuture -> responses);
    }

    /**
     * Each future completes whether the command succeeded or failed, so this round by itself does
     * not fail the join in stopBackup.
     */
    private Future<Void> stopBackup(int port) {
        return Future.future(promise -> {
            // The psql session connects to the postgres database on the stanza's port, with
            // gp_session_role set to utility through PGOPTIONS. Example: port 6000 gives "... psql
            // -d postgres -p 6000 -c 'select pg_stop_backup();'".
            String command = String.format("PGOPTIONS=\"-c gp_session_role=utility\" psql -d postgres -p %d -c 'select pg_stop_backup();'", port);
            CommandRequest commandRequest = CommandRequest.newBuilder()
                    .addCommand(command)
                    .setType(CommandType.BASH)
                    .build();
            // A failed stop backup command is only logged, it does not fail the operation
            commandExecutor.execute(commandRequest)
                    .onSuccess(r -> promise.complete())
                    .onFailure(error -> {
                        // The error is kept only in the log and is not included in the response.
                        log.warn("Stop backup command failed", error);
                        promise.complete();
                    });
        });
    }

    /**
     * Calls the pgBackRest client stop on a blocking worker and wraps its result in a future.
     */
    private Future<TerminateResponse> stop(io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest terminateRequest) {
        return futureExecutor
                .tryExecuteBlocking(() -> pgBackRestClient.stop(terminateRequest));
    }

    /**
     * Same blocking wrapper as the stop call, but for the pgBackRest client start.
     */
    private Future<ResumeBackupResponse> start(ResumeBackupRequest resumeBackupRequest) {
        return futureExecutor
                .tryExecuteBlocking(() -> pgBackRestClient.start(resumeBackupRequest));
    }

    public TerminateServiceImpl(final FutureExecutor futureExecutor, final PgBackRestClient pgBackRestClient, final PgBackRestProcessProvider pgBackRestProcessProvider, final PgBackRestProcessService processService, final BashCommandExecutor commandExecutor) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.pgBackRestProcessProvider = pgBackRestProcessProvider;
        this.processService = processService;
        this.commandExecutor = commandExecutor;
    }

    /**
     * Outcome of one kill attempt. A success carries successMessage and killCommand, and a failure
     * carries only errorMessage; fields the builder never sets stay null.
     */
    private static final class ProcessKillResult {
        private final boolean isSuccess;
        private String errorMessage;
        private String successMessage;
        private String killCommand;

        ProcessKillResult(final boolean isSuccess, final String errorMessage, final String successMessage, final String killCommand) {
            this.isSuccess = isSuccess;
            this.errorMessage = errorMessage;
            this.successMessage = successMessage;
            this.killCommand = killCommand;
        }

        public static ProcessKillResultBuilder builder() {
            return new ProcessKillResultBuilder();
        }

        public boolean isSuccess() {
            return this.isSuccess;
        }

        public String getErrorMessage() {
            return this.errorMessage;
        }

        public String getSuccessMessage() {
            return this.successMessage;
        }

        public String getKillCommand() {
            return this.killCommand;
        }

        public static class ProcessKillResultBuilder {
            /**
             * Defaults to false, so a result built without calling isSuccess counts as a failed
             * kill.
             */
            private boolean isSuccess;
            private String errorMessage;
            private String successMessage;
            private String killCommand;

            ProcessKillResultBuilder() {
            }

            public ProcessKillResultBuilder isSuccess(final boolean isSuccess) {
                this.isSuccess = isSuccess;
                return this;
            }

            public ProcessKillResultBuilder errorMessage(final String errorMessage) {
                this.errorMessage = errorMessage;
                return this;
            }

            public ProcessKillResultBuilder successMessage(final String successMessage) {
                this.successMessage = successMessage;
                return this;
            }

            public ProcessKillResultBuilder killCommand(final String killCommand) {
                this.killCommand = killCommand;
                return this;
            }

            public ProcessKillResult build() {
                return new ProcessKillResult(this.isSuccess, this.errorMessage, this.successMessage, this.killCommand);
            }

            @Override
            public String toString() {
                return "TerminateServiceImpl.ProcessKillResult.ProcessKillResultBuilder(isSuccess=" + this.isSuccess + ", errorMessage=" + this.errorMessage + ", successMessage=" + this.successMessage + ", killCommand=" + this.killCommand + ")";
            }
        }
    }

    /**
     * Holds the successful kills of one request: their messages joined with "," and their kill
     * commands in the same order.
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    private static final class ProcessKillSuccessResults {
        private final String message;
        private final List<String> killCommands;

        public ProcessKillSuccessResults(final String message, final List<String> killCommands) {
            this.message = message;
            this.killCommands = killCommands;
        }

        public String getMessage() {
            return this.message;
        }

        public List<String> getKillCommands() {
            return this.killCommands;
        }
    }
}
