/*
 * Turns command strings, pgbackrest responses and errors into AdbmGrpcResponse messages. Every
 * success builder ends in buildSuccessGrpcResponseWithCommands, which sets the headers, the
 * success flag and the commands; the variants with a body rebuild that message to add the JSON
 * body. For pgbackrest results, processResponsesWithResult checks that every response is OK and
 * otherwise throws a SegmentsException. buildFailedGrpcResponse passes that exception's errors
 * through getErrors unchanged.
 */
package io.arenadata.adbm.agent.utils;

import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.common.model.response.AgentResponseWithMessage;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds the responses that go to the manager.
 */
@Slf4j
@UtilityClass
public class HandleResponseUtil {

    /**
     * The text is both the command that was run and the body of the response.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String result) {
        return buildSuccessGrpcResponse(headers, result, Collections.singletonList(result));
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, List<String> commands) {
        // Each string becomes one command entry, in list order.
        return buildSuccessGrpcResponseWithCommands(headers, getCommands(commands, -1));
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String jsonBody, List<String> commands) {
        // Protobuf messages are immutable, so the body is added through a builder copy of the
        // finished response.
        return buildSuccessGrpcResponse(headers, commands).toBuilder()
                .setJsonBody(jsonBody)
                .build();
    }

    public static AdbmGrpcResponse buildFailedGrpcResponse(Headers headers, String jsonBody, Throwable error,
                                                           List<String> commands) {
        return AdbmGrpcResponse.newBuilder()
                .setHeaders(headers)
                .setSuccess(false)
                .setJsonBody(jsonBody)
                .addAllError(getErrors(error, headers.getSegmentIdsList()))
                .addAllCommands(getCommands(commands, -1))
                .build();
    }

    /**
     * One error for each segment of the request, or one for segment -1 when the request names none.
     */
    public static List<AdbmGrpcError> getErrors(Throwable error, List<Integer> segmentIds) {
        // A SegmentsException already carries errors by segment, so these are returned as they are
        // and segmentIds is ignored.
        if (error instanceof SegmentsException) {
            return ((SegmentsException) error).getErrors();
        }
        // With no message, the root cause's message is used, prefixed by its short class name, so
        // the error never gets a null message, which a protobuf setter would reject.
        String message = error.getMessage() != null ? error.getMessage() : ExceptionUtils.getRootCauseMessage(error);
        // Segments [3, 5] give two errors with the same message.
        List<Integer> ids = segmentIds.isEmpty() ? List.of(-1) : segmentIds;
        List<AdbmGrpcError> errors = new ArrayList<>();
        ids.forEach(segmentId -> errors.add(AdbmGrpcError.newBuilder()
                .setSegmentId(segmentId)
                .setMessage(message)
                .build()));
        return errors;
    }

    public static List<AdbmGrpcCommand> getCommands(List<String> commands, int segmentId) {
        return commands.stream()
                .map(command -> AdbmGrpcCommand.newBuilder().setCommand(command).build())
                .collect(Collectors.toList());
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers, List<AdbmGrpcCommand> commands) {
        return AdbmGrpcResponse.newBuilder()
                .setHeaders(headers)
                .setSuccess(true)
                .addAllCommands(commands)
                .build();
    }

    /**
     * The steps the agent did itself come first: they ran before the pgbackrest commands.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers, List<AdbmGrpcCommand> commands,
                                                                        List<String> agentCommands) {
        // A mutable copy, since the list is extended below.
        List<AdbmGrpcCommand> allCommands = new ArrayList<>(getCommands(agentCommands, -1));
        allCommands.addAll(commands);
        return buildSuccessGrpcResponseWithCommands(headers, allCommands);
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers, String jsonBody,
                                                                        List<AdbmGrpcCommand> commands) {
        return buildSuccessGrpcResponseWithCommands(headers, commands).toBuilder()
                .setJsonBody(jsonBody)
                .build();
    }

    public static AdbmGrpcResponse getSuccessGrpcResponseWithMessage(Headers headers,
                                                                     Collection<ResumeBackupResponse> responses) {
        // Stanzas a and b give "Stopped pgBackRest processes: a,b"; with no responses the text
        // ends after the colon.
        String message = "Stopped pgBackRest processes: " + responses.stream()
                .map(response -> response.getStanzaParam().getStanza())
                .collect(Collectors.joining(","));
        // The body is an AgentResponseWithMessage holding this text and an empty list; the
        // commands are those of all the responses.
        return buildSuccessGrpcResponseWithCommands(headers,
                JsonObject.mapFrom(new AgentResponseWithMessage(message, Collections.emptyList())).encode(),
                getCommands(responses));
    }

    public static List<AdbmGrpcCommand> getCommands(Collection<? extends BaseResponse> responses) {
        // Commands keep the order of the responses, then each response's own order.
        return getCommands(responses.stream()
                .flatMap(response -> response.getCommands().stream())
                .collect(Collectors.toList()), -1);
    }

    /**
     * The commands of the responses when every one of them is OK; otherwise the errors of the failed
     * ones, by segment.
     */
    public static <T extends BaseResponse> Future<List<AdbmGrpcCommand>> processResponses(Collection<T> responses,
                                                                                         String command) {
        try {
            // Only SegmentsException becomes a failed future; any other exception thrown while
            // building reaches the caller as thrown.
            return Future.succeededFuture(getCommands(processResponsesWithResult(responses, command)));
        } catch (SegmentsException e) {
            return Future.failedFuture(e);
        }
    }

    public static <T extends BaseResponse> Collection<T> processResponsesWithResult(Collection<T> responses,
                                                                                   String command) {
        // allMatch is true for an empty collection, so no responses counts as success.
        if (responses.stream().allMatch(response -> response.getStatus() == PgBackRestExecutorStatus.OK)) {
            log.debug("Pgbackrest [ {} ] succeeded for {} stanzas", command, responses.size());
            return responses;
        }
        log.error("Pgbackrest [ {} ] failed: {}", command, responses);
        // The error log shows all the responses; the thrown exception keeps only the failed ones.
        throw getSegmentsException(responses);
    }

    /**
     * One error per failed response, for its segment, with what pgbackrest wrote to stderr.
     */
    public static RuntimeException getSegmentsException(Collection<? extends BaseResponse> responses) {
        // An error message that is null or blank gives a text naming the status; any other is
        // trimmed of surrounding whitespace.
        return new SegmentsException(responses.stream()
                .filter(response -> response.getStatus() != PgBackRestExecutorStatus.OK)
                .map(response -> AdbmGrpcError.newBuilder()
                        .setSegmentId(response.getStanzaParam().getSegmentId())
                        .setMessage(response.getError() != null && response.getError().getMessage() != null
                                && !response.getError().getMessage().isBlank()
                                ? response.getError().getMessage().trim()
                                : "Pgbackrest command failed with status " + response.getStatus())
                        .build())
                .collect(Collectors.toList()));
    }

    /**
     * Failure of pgbackrest commands on some segments; the handler reports its errors as they are.
     */
    @Getter
    public static class SegmentsException extends RuntimeException {
        private final List<AdbmGrpcError> errors;

        public SegmentsException(List<AdbmGrpcError> errors) {
            // The message joins the errors, for example "segment 2: x; segment 5: y", so logs show
            // them without reading the list.
            super(errors.stream()
                    .map(error -> "segment " + error.getSegmentId() + ": " + error.getMessage())
                    .collect(Collectors.joining("; ")));
            this.errors = errors;
        }
    }
}
