/*
 * Converts protobuf messages to compact JSON and back, using one shared printer and parser. Both
 * directions turn the library's checked InvalidProtocolBufferException into an
 * IllegalArgumentException that keeps the original message and cause, so callers can convert
 * inside lambdas and futures without a try block.
 */
package io.arenadata.adbm.common.utils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import lombok.experimental.UtilityClass;

/**
 * JSON form of the protocol messages, as they travel on the event bus and rest in the request cache.
 */
@UtilityClass
public class ProtoUtil {
    /**
     * No spaces or newlines in the output, so each message prints as a single line.
     */
    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().omittingInsignificantWhitespace();
    /**
     * Fields in the JSON that the target message type doesn't define are skipped instead of
     * failing the parse.
     */
    private static final JsonFormat.Parser PARSER = JsonFormat.parser().ignoringUnknownFields();

    public static String protobufToJson(MessageOrBuilder message) {
        try {
            return PRINTER.print(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Message> T jsonToProtobuf(String json, Message.Builder builder) {
        try {
            // merge adds to what the builder already holds, so fields set on it before the call
            // stay unless the JSON sets them; the unchecked cast means a wrong T fails only where
            // the caller uses the result.
            PARSER.merge(json, builder);
            return (T) builder.build();
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
