/*
 * Runs a fixed sequence of steps as one chain of Vert.x futures: an SQL query whose first non-null
 * setting value gives a wait in seconds, a timer for that wait, an SQL call requesting a probe, a
 * second timer taken from the agent properties, and a bash recovery command. Each step starts only
 * after the previous one succeeds. A failed step fails the returned future and skips the rest.
 * Both SQL steps go through the sql helper and both waits go through sleep, which uses the
 * injected Vert.x timers so no thread is blocked while waiting.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.RecoverClusterService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Recovers the cluster's failed segments from the coordinator: waits out the fault detector's grace
 * period, so that the failed mirrors are marked down, requests a probe, waits
 * waitTimeBeforeRecoverSeg seconds more and runs a full gprecoverseg.
 */
@Slf4j
@Service
public class RecoverClusterServiceImpl implements RecoverClusterService {
    private final SqlCommandExecutor sqlCommandExecutor;
    private final BashCommandExecutor bashCommandExecutor;
    private final AdbmAgentProperties adbmAgentProperties;
    private final Vertx vertx;

    public RecoverClusterServiceImpl(SqlCommandExecutor sqlCommandExecutor, BashCommandExecutor bashCommandExecutor,
                                     AdbmAgentProperties adbmAgentProperties, @Qualifier("coreVertx") Vertx vertx) {
        this.sqlCommandExecutor = sqlCommandExecutor;
        this.bashCommandExecutor = bashCommandExecutor;
        this.adbmAgentProperties = adbmAgentProperties;
        this.vertx = vertx;
    }

    @Override
    public Future<AdbmGrpcResponse> recover(RecoverClusterRequest request) {
        // The reported commands are the fixed step texts, listed before anything runs; the outputs
        // of the steps are not included.
        List<String> commands = List.of(AgentCommands.SQL_GET_WAIT_TIME_COMMAND,
                AgentCommands.GP_REQUEST_FTS_PROBE_FUNCTION, AgentCommands.GP_RECOVER_SEG_COMMAND);
        // A row whose setting is missing or null is skipped; with no usable row the wait is 0,
        // which sleep completes at once.
        return sql(AgentCommands.SQL_GET_WAIT_TIME_COMMAND)
                .map(rows -> rows.stream()
                        .map(row -> ((JsonObject) row).getLong("setting"))
                        .filter(Objects::nonNull)
                        .findAny()
                        .orElse(0L))
                .compose(gracePeriod -> {
                    log.info("Waiting {} s of the mirror down grace period before the probe", gracePeriod);
                    return sleep(gracePeriod);
                })
                .compose(v -> sql(AgentCommands.GP_REQUEST_FTS_PROBE_FUNCTION))
                .compose(v -> sleep(adbmAgentProperties.getWaitTimeBeforeRecoverSeg()))
                .compose(v -> bashCommandExecutor.execute(AgentCommands.GP_RECOVER_SEG_COMMAND))
                .map(out -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands));
    }

    /**
     * Sends a single SQL command and takes element 0 of the rows array as its rows, since the
     * request carries exactly one command; the probe step ignores these rows.
     */
    private Future<JsonArray> sql(String command) {
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(command)
                        .build())
                .map(result -> result.getJsonArray(SqlCommandExecutor.ROWS_KEY).getJsonArray(0));
    }

    /**
     * Converts seconds to a timer in milliseconds, so 30 gives 30000. Zero or negative values
     * complete at once, which also keeps setTimer from being called with a delay below 1, a delay
     * Vert.x rejects.
     */
    private Future<Void> sleep(long seconds) {
        Promise<Void> promise = Promise.promise();
        if (seconds > 0) {
            vertx.setTimer(seconds * 1000, id -> promise.complete());
        } else {
            promise.complete();
        }
        return promise.future();
    }
}
