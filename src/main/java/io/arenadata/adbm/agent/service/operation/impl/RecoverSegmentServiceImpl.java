/*
 * Recovers a segment to a restore point by running shell commands in a fixed order. First it reads
 * the minimum recovery ending location, then starts the segment while tolerating the exit code
 * listed in AgentCommands. It then polls through a circuit breaker until postmaster.pid is gone,
 * and finally reads pg_control data to check the cluster state and LSN range. The location read
 * first is kept for the final check. If any step fails, the steps after it are skipped and the
 * returned future fails; on success the response lists the four commands.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.IgnoreExitCodesParam;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.RecoverSegmentService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.agent.utils.LsnUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonObject;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static io.arenadata.adbm.common.utils.Utils.shellQuote;

@Service
public class RecoverSegmentServiceImpl implements RecoverSegmentService {
    private static final Logger log = LoggerFactory.getLogger(RecoverSegmentServiceImpl.class);
    /**
     * `test -f file; echo $?` prints 1 when the file is absent, which here means the postmaster
     * has exited.
     */
    private static final String FILE_DOESNT_EXIST_RESULT = "1";
    private static final int ERROR_CODE = 1;
    private static final String EXPECTED_DATABASE_CLUSTER_STATE = "shut down in recovery";
    private static final String AWAIT_RECOVERY_FINISHED_SUCCESS = "Recovery of dataDir %s is finished. Response code: %s";
    private static final String AWAIT_RECOVERY_FINISHED_FAIL = "Recovery of dataDir %s is not finished yet. Response code: %s";
    private static final String CHECK_RECOVERY_RESULT_SUCCESS = "Database cluster is in expected state: %s, minimum recovery ending location: %s corresponds to expected";
    private static final String CHECK_DATABASE_CLUSTER_STATE_FAIL = "Wrong database cluster state of %s. Current: %s, expected: %s";
    private static final String CHECK_LSN_FAIL = "Wrong minimum recovery ending location of %s. Current: %s, lsn of target rp: %s, minimum recovery ending location before restore %s";
    private static final String PARSE_CONTROL_DATA_FAIL = "Fail to parse control_data. Input: %s, regexp: %s";
    private static final String CIRCUIT_BREAKER_NAME = "recover-to-restore-point-circuit-breaker";
    /**
     * The state is captured lazily up to the whitespace before the next "pg_control" label. The
     * LSN must have the form hex/hex in upper case, such as 0/3000028, or parsing fails.
     */
    private static final String CLUSTER_STATE_REGEXP = "Database cluster state:\\s+(.*?)\\s+pg_control";
    private static final String LSN_REGEXP = "Minimum recovery ending location:\\s+([0-9A-F]+/[0-9A-F]+)";

    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreakerFactory circuitBreakerFactory;

    @Override
    public Future<AdbmGrpcResponse> execute(RecoverSegmentRequest request) {
        String dataDir = request.getDataDir();
        String quotedDataDir = shellQuote(dataDir);
        String startSegmentCommand = String.format(AgentCommands.START_SEGMENT_COMMAND_TEMPLATE, request.getPort(), quotedDataDir);
        // Prints the exit status of the file test instead of failing, so the poll can read 0 or 1
        // as output.
        String awaitRecoveryFinishedCommand = String.format("test -f %s; echo $?", shellQuote(dataDir + "/postmaster.pid"));
        String pgControlDataCommand = String.format(AgentCommands.GET_PG_CONTROL_DATA_COMMAND_TEMPLATE, quotedDataDir);
        String getMinRecoveryEndingLocationCommand = String.format(AgentCommands.GET_MINIMUM_RECOVERY_ENDING_LOCATION_TEMPLATE, quotedDataDir);

        // Carries the first command's output into a later lambda, since captured locals must be
        // effectively final.
        AtomicReference<String> lsnBeforeRecovery = new AtomicReference<>();

        // Only reported in the success response; execution order is set by the compose chain
        // below.
        List<String> commands = Arrays.asList(getMinRecoveryEndingLocationCommand, startSegmentCommand, awaitRecoveryFinishedCommand, pgControlDataCommand);
        // The chain is wrapped in a promise so a failure is logged with its cause before the
        // returned future fails.
        return Future.future(promise ->
                bashCommandExecutor.execute(getMinRecoveryEndingLocationCommand)
                    .compose(result -> {
                        lsnBeforeRecovery.set(result);
                        return startSegment(startSegmentCommand);
                    })
                    .compose(result -> awaitRecoveryFinished(awaitRecoveryFinishedCommand, dataDir))
                    .compose(result -> checkRecoveryResult(pgControlDataCommand, dataDir, request.getExpectedLsn(), lsnBeforeRecovery.get()))
                    .onSuccess(result -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands)))
                    .onFailure(error -> {
                        log.error("Recover to restore point action failed: " + error.getMessage(), error);
                        promise.fail(error);
                    })
        );
    }

    /**
     * Wraps the command in a CommandRequest with that exit code marked as ignored, so the executor
     * does not treat it as a failure.
     */
    private Future<JsonObject> startSegment(String command) {
        return bashCommandExecutor.execute(CommandRequest.newBuilder()
            .addCommand(command)
            .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder().addCodes(AgentCommands.PG_CTL_START_IGNORED_EXIT_CODE).build())
            .build());
    }

    /**
     * Each attempt runs the file test once. Output "1" completes the attempt with that value; any
     * other output throws, failing the attempt. Whether it is retried and for how long depends on
     * the breaker the factory creates under this name.
     */
    private Future<String> awaitRecoveryFinished(String command, String dataDir) {
        return circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME)
            .execute(promise -> bashCommandExecutor.execute(command).map(result -> {
                if (FILE_DOESNT_EXIST_RESULT.equals(result)) {
                    log.info(String.format(AWAIT_RECOVERY_FINISHED_SUCCESS, dataDir, result));
                    return result;
                }

                log.debug(String.format(AWAIT_RECOVERY_FINISHED_FAIL, dataDir, result));
                throw new CommandExecutorException(ERROR_CODE, String.format(AWAIT_RECOVERY_FINISHED_FAIL, dataDir, result));
            }).onComplete(promise));
    }

    /**
     * Passes only when the cluster state is exactly "shut down in recovery" and the location after
     * recovery lies within the inclusive range from the location before recovery to the target
     * restore point's LSN. All three values are compared as numbers from LsnUtil.lsnToBigInt. A
     * location below the earlier value or above the target throws, with all three values in the
     * message.
     */
    private Future<String> checkRecoveryResult(String pgControlDataCommand, String dataDir, String lsnOfTargetRestorePoint, String minRecoveryEndingLocationBeforeRecovery) {
        return bashCommandExecutor.execute(pgControlDataCommand).map(controlData -> {
            String clusterState = parseControlData(controlData, CLUSTER_STATE_REGEXP);
            if (!EXPECTED_DATABASE_CLUSTER_STATE.equals(clusterState)) {
                String errorMessage = String.format(CHECK_DATABASE_CLUSTER_STATE_FAIL, dataDir, clusterState, EXPECTED_DATABASE_CLUSTER_STATE);
                log.warn(errorMessage);
                throw new CommandExecutorException(ERROR_CODE, errorMessage);
            }

            String minRecoveryEndingLocation = parseControlData(controlData, LSN_REGEXP);
            BigInteger lsnAfterRestore = LsnUtil.lsnToBigInt(minRecoveryEndingLocation);
            BigInteger lsnBeforeRestore = LsnUtil.lsnToBigInt(minRecoveryEndingLocationBeforeRecovery);
            BigInteger lsnOfTargetRP = LsnUtil.lsnToBigInt(lsnOfTargetRestorePoint);
            if (lsnAfterRestore.compareTo(lsnBeforeRestore) < 0 || lsnAfterRestore.compareTo(lsnOfTargetRP) > 0) {
                String errorMessage = String.format(CHECK_LSN_FAIL, dataDir, minRecoveryEndingLocation, lsnOfTargetRestorePoint, minRecoveryEndingLocationBeforeRecovery);
                log.warn(errorMessage);
                throw new CommandExecutorException(ERROR_CODE, errorMessage);
            }
            log.info(String.format(CHECK_RECOVERY_RESULT_SUCCESS, clusterState, minRecoveryEndingLocation));

            return controlData;
        });
    }

    /**
     * Returns the first capture group of the first match; the pattern is compiled on every call.
     * If nothing matches, the full input and the regex are logged and a CommandExecutorException
     * is thrown, which fails the enclosing map.
     */
    private String parseControlData(String input, String regexp) {
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            String errorMessage = String.format(PARSE_CONTROL_DATA_FAIL, input, regexp);
            log.error(errorMessage);
            throw new CommandExecutorException(ERROR_CODE, errorMessage);
        }
    }

    public RecoverSegmentServiceImpl(final BashCommandExecutor bashCommandExecutor,
                                     final CircuitBreakerFactory circuitBreakerFactory) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.circuitBreakerFactory = circuitBreakerFactory;
    }
}
