package io.arenadata.adbm.agent.utils;

import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds the responses that go to the manager.
 */
@UtilityClass
public class HandleResponseUtil {

    /**
     * The text is both the command that was run and the body of the response.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String result) {
        return buildSuccessGrpcResponse(headers, result, Collections.singletonList(result));
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, List<String> commands) {
        return AdbmGrpcResponse.newBuilder()
                .setHeaders(headers)
                .setSuccess(true)
                .addAllCommands(getCommands(commands, -1))
                .build();
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String jsonBody, List<String> commands) {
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
        String message = error.getMessage() != null ? error.getMessage() : ExceptionUtils.getRootCauseMessage(error);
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
}
