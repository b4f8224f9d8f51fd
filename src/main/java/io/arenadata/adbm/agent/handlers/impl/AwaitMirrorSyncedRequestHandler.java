/*
 * Checks whether a primary segment's mirror is synchronized by running a templated shell command
 * for the primary's host and port inside a named circuit breaker. The base handler obtains a
 * supplier from getExecutableFunction and invokes it to get the response future. Requests flagged
 * as having no mirror succeed at once without running any command. Otherwise, output equal to
 * "sync" yields a success response. Any other output throws CommandExecutorException, which fails
 * the breaker's promise and so counts as a failed breaker execution.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitMirrorSyncedRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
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

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import static io.arenadata.adbm.common.utils.Utils.shellQuote;

@Component
@Slf4j
public class AwaitMirrorSyncedRequestHandler extends AbstractServiceHandler {
    /**
     * Compared with equals against the whole command output, so only that exact text counts as
     * synced.
     */
    private static final String MIRROR_SUCCESS_RESULT = "sync";
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Mirror for primary on host: %s port: %s is synced. Response code: %s ";
    private static final String FAIL_MESSAGE = "Mirror for primary on host: %s port: %s is not synced yet. Response code: %s ";
    private static final String CIRCUIT_BREAKER_NAME = "check-mirror-synced-breaker";
    /**
     * Used as the success response text when the request reports no mirror, so the caller can see
     * that nothing was run.
     */
    protected static final String EMPTY_COMMAND_MESSAGE = "No command was executed due to lack of mirror";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreaker circuitBreaker;

    public AwaitMirrorSyncedRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                          final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                          final BashCommandExecutor bashCommandExecutor,
                                          CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        // The breaker is created once per handler instance under a fixed name, so its state is
        // shared by every request this handler serves.
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message,
                                                                     Headers headers) {
        // Parsing happens when the supplier is built, not when it runs, so a malformed body fails
        // in this method rather than inside the returned future.
        AwaitMirrorSyncedRequest request = ProtoUtil.jsonToProtobuf(message.body(), AwaitMirrorSyncedRequest.newBuilder());
        log.debug("Received await mirror sync request for executing {}", message.body());
        // A segment without a mirror has nothing to wait for, so the check short-circuits to
        // success.
        if (!request.getHasMirror()) {
            return () -> Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(
                    request.getHeaders(), EMPTY_COMMAND_MESSAGE));
        }
        // The host is shell-quoted because it comes from the request; the command is built once
        // and rerun on every call of the supplier.
        String command = String.format(AgentCommands.MIRROR_SYNCED_COMMAND_TEMPLATE,
                shellQuote(request.getHost()), request.getPort());
        return () -> circuitBreaker.execute(promise -> {
            bashCommandExecutor.execute(command)
                    .map(result -> {
                        if (MIRROR_SUCCESS_RESULT.equals(result)) {
                            log.info(String.format(SUCCESS_MESSAGE,
                                    request.getHost(), request.getPort(), result));
                            // The success response carries the executed command as its content.
                            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command);
                        }
                        log.debug(String.format(FAIL_MESSAGE,
                                request.getHost(), request.getPort(), result));
                        // Throwing inside map turns the future into a failure, which onComplete
                        // hands to the breaker's promise.
                        throw new CommandExecutorException(ERROR_CODE, String.format(FAIL_MESSAGE,
                                request.getHost(), request.getPort(), result));
                    })
                    .onComplete(promise);
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_MIRROR_SYNCED;
    }
}
