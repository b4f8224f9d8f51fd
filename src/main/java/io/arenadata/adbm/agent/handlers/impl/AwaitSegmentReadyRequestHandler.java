/*
 * Waits for a Postgres segment to be ready using two shell checks inside a named circuit breaker.
 * The first confirms that postmaster.pid exists in the data directory; the second runs a readiness
 * command for the host and port. Both commands print a status, and "0" means success. A missing
 * pid file is treated as terminal: the breaker's promise is completed normally with an
 * AwaitSegmentResult carrying the exception, and the outer compose turns that into a failed gRPC
 * response. A segment that is alive but not ready throws, which fails the breaker call instead.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dto.AwaitSegmentResult;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.Json;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import static io.arenadata.adbm.common.utils.Utils.shellQuote;

@Component
@Slf4j
public class AwaitSegmentReadyRequestHandler extends AbstractServiceHandler {
    /**
     * Both commands end up printing an exit status, and "0" counts as success for each of them.
     */
    private static final String SUCCESS_RESULT = "0";
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Postgres on host: %s port: %s is ready. Response code: %s ";
    private static final String FAIL_MESSAGE = "Postgres on host: %s port: %s is not ready yet. Response code: %s ";
    private static final String CIRCUIT_BREAKER_NAME = "check-segment-started-breaker";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreaker circuitBreaker;

    public AwaitSegmentReadyRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                           final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           final BashCommandExecutor bashCommandExecutor,
                                           CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message,
                                                                       Headers headers) {
        AwaitSegmentReadyRequest request = ProtoUtil.jsonToProtobuf(message.body(), AwaitSegmentReadyRequest.newBuilder());
        log.debug("Received await segment ready request for executing {}", message.body());
        // `echo $?` prints the exit code of test, so the output is "0" when the pid file exists
        // and non-zero when it does not. The data path is shell-quoted because it comes from the
        // request.
        String checkPostmasterAlive = String.format("test -f %s/postmaster.pid; echo $?", shellQuote(request.getPostgresPath()));
        String checkSegmentReadyCommand = String.format(AgentCommands.PG_IS_READY_COMMAND_TEMPLATE,
                shellQuote(request.getHost()), request.getPort());
        // The breaker is typed to AwaitSegmentResult so a terminal outcome can be returned as a
        // value and not as a failure.
        return () -> circuitBreaker.<AwaitSegmentResult>execute(promise -> {
            bashCommandExecutor.execute(checkPostmasterAlive)
                    .compose(aliveResult -> {
                        if (!SUCCESS_RESULT.equals(aliveResult)) {
                            log.warn(String.format("Postgres on port: %s is dead (postmaster.pid is missing in data directory %s)." +
                                    " Terminating.", request.getPort(), request.getPostgresPath()));
                            CommandExecutorException execException = new CommandExecutorException(ERROR_CODE,
                                    String.format("Postgres on port: %s is dead (postmaster.pid is missing in data directory %s)." +
                                           " Terminating.", request.getPort(), request.getPostgresPath()));
                            // A dead postmaster is reported as a result carrying the exception, not as a breaker failure
                            promise.complete(AwaitSegmentResult.builder().exception(execException).build());
                            // Throwing makes the compose future fail, so the readiness command and
                            // the map step below are skipped.
                            throw execException;
                        }
                        // Runs only when the pid file exists; its printed output feeds the map
                        // step.
                        return bashCommandExecutor.execute(checkSegmentReadyCommand);
                    })
                    .map(result -> {
                        // A "0" from the readiness command produces a result with no exception,
                        // which the outer compose turns into a success response.
                        if (SUCCESS_RESULT.equals(result)) {
                            log.info(String.format(SUCCESS_MESSAGE,
                                    request.getHost(), request.getPort(), result));
                            return AwaitSegmentResult.builder()
                                    .result("Success")
                                    .build();
                        }
                        log.debug(String.format(FAIL_MESSAGE,
                                request.getHost(), request.getPort(), result));
                        // Unlike a dead postmaster, a not-ready segment fails the breaker future,
                        // so the whole returned future fails and the outer compose does not run.
                        throw new CommandExecutorException(ERROR_CODE, String.format(FAIL_MESSAGE,
                                request.getHost(), request.getPort(), result));
                    })
                    .onComplete(promise);
        }).compose(asr -> {
            // Only the dead-postmaster branch sets an exception. Its message is wrapped as JSON of
            // the form {"out": message}, and both commands are listed in the failed response.
            if (asr.getException() != null) {
                return Future.succeededFuture(HandleResponseUtil.buildFailedGrpcResponse(
                        request.getHeaders(),
                        Json.encode(Map.of("out", asr.getException().getMessage())),
                        asr.getException(),
                        List.of(checkPostmasterAlive, checkSegmentReadyCommand)
                ));
            }
            else {
                // The success response lists both commands that were run, in execution order.
                return Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(
                        request.getHeaders(),
                        List.of(checkPostmasterAlive, checkSegmentReadyCommand)
                ));
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_SEGMENT_READY;
    }
}
