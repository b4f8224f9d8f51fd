/*
 * Runs each client call through the PgBackRestExecutor registered for a fixed
 * PgBackRestCommandType and wraps the executor's raw result in a typed response. Every public
 * method takes the same path: executeRequest rejects a null request and finds the executor,
 * getPgBackRestError builds an error object only when the status is ERROR, and the response is
 * logged and returned. The info and verify-backup calls also parse the executor's success message
 * as JSON with the shared ObjectMapper, and backup pulls the backup label out of the text output.
 * The executor map is built once in the constructor and only read afterwards.
 */
package io.arenadata.adbm.agent.pgbackrest.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CheckStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CreateStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestError;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestExecutorResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;
import io.arenadata.adbm.agent.pgbackrest.executor.PgBackRestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.common.model.response.VerifyBackupResult;
import io.netty.util.internal.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this with every PgBackRestExecutor bean, so the commands that can run are the ones
 * that have such a bean.
 */
@Component
public class PgBackRestClientImpl implements PgBackRestClient {
    private static final Logger log = LoggerFactory.getLogger(PgBackRestClientImpl.class);
    /**
     * Used by every command's result log: the first placeholder receives the command name, the
     * second the response object.
     */
    private static final String LOG_MESSAGE_TEMPLATE = "Pgbackrest [ {} ] command response: {}";
    /**
     * Holds one executor per command type; a command with no entry fails only when it is called,
     * in getExecutor.
     */
    private final Map<PgBackRestCommandType, PgBackRestExecutor> pgBackRestExecutorMap;
    private final ObjectMapper objectMapper;

    @Autowired
    public PgBackRestClientImpl(List<PgBackRestExecutor> pgBackRestExecutorList,
                                ObjectMapper objectMapper) {
        // Collectors.toMap throws IllegalStateException when two executors report the same command
        // type, so a duplicate stops construction instead of one executor silently replacing the
        // other.
        this.pgBackRestExecutorMap = pgBackRestExecutorList.stream().collect(
                Collectors.toMap(PgBackRestExecutor::getCommandType,
                        Function.identity()
                ));
        this.objectMapper = objectMapper;
    }

    @Override
    public CreateStanzaResponse createStanza(CreateStanzaRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.CREATE_STANZA;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        // The request's stanza parameter is echoed back so the caller can tell which stanza the
        // result belongs to; the error field stays null unless the status is ERROR.
        CreateStanzaResponse createStanzaResponse = new CreateStanzaResponse(
                request.getStanzaParam(),
                response.getStatus(),
                response.getSuccessMessage(),
                getPgBackRestError(response),
                response.getCommand()
        );
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), createStanzaResponse);
        return createStanzaResponse;
    }

    @Override
    public CheckStanzaResponse checkStanza(CheckStanzaRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.CHECK_STANZA;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        CheckStanzaResponse checkStanzaResponse = new CheckStanzaResponse(
                request.getStanzaParam(),
                response.getStatus(),
                response.getSuccessMessage(),
                getPgBackRestError(response),
                response.getCommand()
        );
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), checkStanzaResponse);
        return checkStanzaResponse;
    }

    @Override
    public StartBackupResponse backup(StartBackupRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.START_BACKUP;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        // The label is read from the text output; when the output has no label line, for example
        // after a failed run, it is an empty string, not null.
        String backupLabel = getBackupLabel(response.getSuccessMessage());
        // Unlike most other responses, this one does not carry the raw success message, only the
        // label taken from it.
        StartBackupResponse startBackupResponse = new StartBackupResponse(request.getStanzaParam(), backupLabel,
                response.getStatus(),
                getPgBackRestError(response),
                response.getCommand()
        );
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), startBackupResponse);
        return startBackupResponse;
    }

    @Override
    public TerminateResponse stop(TerminateRequest request) {
        // stop runs the TERMINATE command type, and start below runs RESUME_BACKUP.
        PgBackRestCommandType commandType = PgBackRestCommandType.TERMINATE;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        TerminateResponse terminateResponse = new TerminateResponse(
                request.getStanzaParam(),
                response.getStatus(),
                response.getSuccessMessage(),
                getPgBackRestError(response),
                response.getCommand()
        );
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), terminateResponse);
        return terminateResponse;
    }

    @Override
    public ResumeBackupResponse start(ResumeBackupRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.RESUME_BACKUP;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        ResumeBackupResponse resumeBackupResponse = new ResumeBackupResponse(
                request.getStanzaParam(),
                response.getStatus(),
                response.getSuccessMessage(),
                getPgBackRestError(response),
                response.getCommand()
        );
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), resumeBackupResponse);
        return resumeBackupResponse;
    }

    @Override
    public GetBackupInfoResponse info(GetBackupInfoRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.GET_BACKUP_INFO;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        // The response is built in a helper so that a JSON parsing failure becomes an error
        // response instead of an exception.
        final GetBackupInfoResponse getBackupInfoResponse = getGetBackupInfoResponse(request, response);
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), getBackupInfoResponse);
        return getBackupInfoResponse;
    }

    /**
     * Only JsonProcessingException is caught here; the UnsupportedOperationException that
     * getBackupInfoDetails can throw is not caught and reaches the caller.
     */
    private GetBackupInfoResponse getGetBackupInfoResponse(GetBackupInfoRequest request, PgBackRestExecutorResponse response) {
        try {
            return new GetBackupInfoResponse(
                    request.getStanzaParam(),
                    response.getStatus(),
                    getBackupInfoDetails(request, response),
                    request.getStanzaPrefix(),
                    getPgBackRestError(response),
                    response.getCommand());
        } catch (JsonProcessingException e) {
            // The text is built once so that the log entry and the returned error carry the same
            // message.
            String message = String.format("Failed to map json output from the pgbackrest [ info ] command " +
                    "to the BackupInfo dto: %s", e.getMessage());
            log.error(message, e);
            // The status is forced to ERROR even when the executor reported OK, with an empty
            // backup list and error code 500, so callers see a parsing failure as a failed
            // command.
            return new GetBackupInfoResponse(
                    request.getStanzaParam(),
                    PgBackRestExecutorStatus.ERROR,
                    Collections.emptyList(),
                    request.getStanzaPrefix(),
                    new PgBackRestError(
                            500,
                            message
                    ),
                    response.getCommand()
            );
        }
    }


    @Override
    public StartRestoreResponse restore(StartRestoreRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.START_RESTORE;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        // Set, target, databases and mirror flag are copied from the request, not from the command
        // output, so the response states what was asked for.
        StartRestoreResponse startRestoreResponse = new StartRestoreResponse(
                request.getStanzaParam(),
                request.getSet(),
                request.getTarget(),
                response.getStatus(),
                response.getSuccessMessage(),
                request.getDatabases(),
                getPgBackRestError(response),
                response.getCommand(),
                request.isMirror());
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), startRestoreResponse);
        return startRestoreResponse;
    }

    @Override
    public CleanupBackupResponse expire(CleanupBackupRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.CLEANUP_BACKUP;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        CleanupBackupResponse cleanupBackupResponse = new CleanupBackupResponse(
                request.getStanzaParam(),
                response.getStatus(),
                response.getSuccessMessage(),
                getPgBackRestError(response),
                response.getCommand()
        );
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), cleanupBackupResponse);
        return cleanupBackupResponse;
    }

    @Override
    public VerifyRestorePointResponse verify(VerifyRestorePointRequest request) {
        // Restore-point and backup verification run different command types; the overload is
        // chosen by the request class.
        PgBackRestCommandType commandType = PgBackRestCommandType.VERIFY_RESTORE_POINT;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        VerifyRestorePointResponse verifyRestorePointResponse = new VerifyRestorePointResponse(
                request.getStanzaParam(),
                response.getStatus(),
                response.getSuccessMessage(),
                getPgBackRestError(response),
                response.getCommand());
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), verifyRestorePointResponse);
        return verifyRestorePointResponse;
    }

    @Override
    public VerifyBackupResponse verify(VerifyBackupRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.VERIFY_BACKUP;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        final VerifyBackupResponse verifyBackupResponse = getVerifyBackupResponse(request, response);
        log.trace(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), verifyBackupResponse);
        return verifyBackupResponse;
    }

    /**
     * Handles JSON failures the same way as info: status ERROR, a null result and error code 500.
     */
    private VerifyBackupResponse getVerifyBackupResponse(VerifyBackupRequest request, PgBackRestExecutorResponse response) {
        try {
            return new VerifyBackupResponse(
                    request.getStanzaParam(),
                    response.getStatus(),
                    getVerifyBackup(request, response),
                    getPgBackRestError(response),
                    response.getCommand()
            );
        } catch (JsonProcessingException e) {
            String message = String.format("Failed to map json output from the pgbackrest [ verify ] command " +
                    "to the VerifyBackup dto: %s", e.getMessage());
            log.error(message, e);
            return new VerifyBackupResponse(
                    request.getStanzaParam(),
                    PgBackRestExecutorStatus.ERROR,
                    null,
                    new PgBackRestError(
                            500,
                            message
                    ),
                    response.getCommand()
            );
        }
    }

    private VerifyBackupResult getVerifyBackup(VerifyBackupRequest request, PgBackRestExecutorResponse response) throws JsonProcessingException {
        // On ERROR the output is not parsed at all, so the response has a null result next to the
        // error object.
        if (response.getStatus() == PgBackRestExecutorStatus.ERROR) {
            return null;
        }
        VerifyBackupResult verifyBackupResult =
                objectMapper.readValue(response.getSuccessMessage(), VerifyBackupResult.class);
        // Segment id and backup name come from the request, so whatever the JSON put into these
        // two fields is overwritten.
        verifyBackupResult.setSegmentId(request.getStanzaParam().getSegmentId());
        verifyBackupResult.setBackupName(request.getSet());
        return verifyBackupResult;
    }

    @Override
    public BaseResponse stanzaDelete(StanzaDeleteRequest request) {
        PgBackRestCommandType commandType = PgBackRestCommandType.STANZA_DELETE;
        final PgBackRestExecutorResponse response = executeRequest(request, commandType);
        BaseResponse baseResponse = new BaseResponse(request.getStanzaParam(), response.getStatus(),
            getPgBackRestError(response), response.getCommand());
        // Logs at debug level, while every other command here logs its response at trace level.
        log.debug(LOG_MESSAGE_TEMPLATE, commandType.getCommand(), baseResponse);
        return baseResponse;
    }

    // Takes the last word of the "new backup label =" line, or "" when there is no such line
    private String getBackupLabel(String message) {
        // Reads the output line by line; try-with-resources closes the scanner on each return
        // path.
        try (Scanner scanner = new Scanner(message)) {
            String line;
            do {
                // Reaching the end of the output without a matching line returns "", which also
                // covers empty output.
                if (!scanner.hasNextLine()) {
                    return "";
                }
                line = scanner.nextLine();
            } while (!(line.contains("new backup label =")));
            // Only the first matching line is used, and the label is everything after its last
            // space: "INFO: new backup label = L1" gives "L1", while a line ending in a space
            // would give "".
            return line.substring(line.lastIndexOf(' ') + 1);
        }
    }

    private List<BackupInfo> getBackupInfoDetails(GetBackupInfoRequest request,
                                                  PgBackRestExecutorResponse response) throws JsonProcessingException {
        // A failed command's output is not parsed; the empty list returned is
        // Collections.emptyList, which cannot be modified.
        if (response.getStatus() == PgBackRestExecutorStatus.ERROR) {
            return Collections.emptyList();
        }
        List<BackupInfo> backupInfoList =
                Arrays.asList(objectMapper.readValue(response.getSuccessMessage(), BackupInfo[].class));
        // The config type decides what happens after parsing; STREAM entries are returned as
        // parsed, without a config id or repo hash.
        switch (request.getConfig().getType()) {
            case BACKUP:
                // When a backup set is named, only stanza entries that hold that label are kept,
                // and each keeps only that backup. Example: set "b1", entry A with backups [b0,
                // b1] and entry B with [b2] gives only A, with backups [b1].
                if (response.getStatus() == PgBackRestExecutorStatus.OK && !StringUtil.isNullOrEmpty(request.getSet())) {
                    List<BackupInfo> backupInfoFilteredList = backupInfoList.stream()
                            .filter(isBackupIdPresent(request))
                            .map(buildBackupInfo(request))
                            .collect(Collectors.toList());

                    // Finding no match is only logged; the empty list is still returned as a
                    // normal result, not as an error.
                    if (backupInfoFilteredList.size() == 0) {
                        log.debug("The specific backup Id '{}' was not found in the output of the pgbackrest [ info ] command", request.getSet());
                    }
                    return backupInfoFilteredList;
                } else if (response.getStatus() == PgBackRestExecutorStatus.OK) {
                    // The cast expects a BACKUP-type config to be a PgBackRestBackupConfig; any
                    // other class here throws ClassCastException.
                    PgBackRestBackupConfig pgBackRestBackupConfig = ((PgBackRestBackupConfig) request.getConfig());
                    return backupInfoList.stream()
                            .peek(info -> {
                                info.setBackupConfigId(pgBackRestBackupConfig.getBackupConfigId());
                                info.setRepoHash(pgBackRestBackupConfig.getRepoHash());
                            })
                            .collect(Collectors.toList());
                } else {
                    // Reached for any status other than OK, since ERROR already returned above;
                    // getGetBackupInfoResponse does not catch this exception.
                    throw new UnsupportedOperationException(String.format("Unsupported pgbackrest executor status %s", response.getStatus()));
                }

            case STREAM:
                return backupInfoList;
            default:
                // Any other config type also throws, and the exception reaches the caller in the
                // same way.
                throw new UnsupportedOperationException(String.format("PgBackRestBackupConfig type %s is not supported yet", request.getConfig().getType()));
        }
    }

    private Predicate<BackupInfo> isBackupIdPresent(GetBackupInfoRequest request) {
        // Keeps an entry when any of its backups has the requested label, compared ignoring case.
        return backupElement ->
                backupElement.getBackup().stream()
                        .anyMatch(backup -> backup.getLabel().equalsIgnoreCase(request.getSet()));
    }

    private Function<BackupInfo, BackupInfo> buildBackupInfo(GetBackupInfoRequest request) {
        // The cast runs once, when the function is built, before any element is mapped.
        PgBackRestBackupConfig pgBackRestBackupConfig = ((PgBackRestBackupConfig) request.getConfig());
        // The filter uses the same case-insensitive label test as isBackupIdPresent, so every
        // entry that reaches this map ends with a non-empty backup list.
        return backupElement ->
                backupElement.withBackup(
                        backupElement.getBackup()
                                .stream()
                                .filter(backup -> backup.getLabel().equalsIgnoreCase(request.getSet()))
                                .collect(Collectors.toList()))
                        .withBackupConfigId(pgBackRestBackupConfig.getBackupConfigId())
                        .withRepoHash(pgBackRestBackupConfig.getRepoHash());
    }

    private PgBackRestExecutor getExecutor(PgBackRestCommandType pgBackRestCommandType) {
        // A command type with no registered executor ends in UnsupportedOperationException naming
        // the command.
        return Optional.ofNullable(this.pgBackRestExecutorMap.get(pgBackRestCommandType))
                .orElseThrow(() -> new UnsupportedOperationException(String.format(
                        "Pgbackrest executor for command [ %s ] is not supported",
                        pgBackRestCommandType.getCommand())));
    }

    private PgBackRestError getPgBackRestError(PgBackRestExecutorResponse response) {
        // Only the ERROR status produces an error object, built from the exit code and error
        // message; any other status gives null.
        if (response.getStatus() == PgBackRestExecutorStatus.ERROR) {
            return new PgBackRestError(response.getExitCode(), response.getErrorMessage());
        }
        return null;
    }

    private PgBackRestExecutorResponse executeRequest(PgBackRestRequest request, PgBackRestCommandType commandType) {
        // A null request is rejected before any executor lookup, because getExecutor runs only
        // inside map; a null result from execute also becomes empty and ends in this exception.
        return Optional.ofNullable(request)
                .map(in -> getExecutor(commandType).execute(in))
                .orElseThrow(() -> new UnsupportedOperationException(String.format("Request to run pgbackrest command [ %s ] is null", commandType.getCommand())));
    }
}
