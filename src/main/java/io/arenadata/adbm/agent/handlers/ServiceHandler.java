package io.arenadata.adbm.agent.handlers;

import ADBM.common.Headers;

import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.Message;

import java.util.Optional;

import org.slf4j.Logger;

/**
 * A consumer of the event bus, registered at the address of its operation.
 */
public interface ServiceHandler<T> extends Handler<Message<T>> {

    AgentOperation getOperation();

    Logger getLogger();

    /**
     * The request headers travel as JSON in the HEADERS delivery header. Missing or unreadable
     * headers give an empty result and an error in the log.
     */
    default Optional<Headers> getHeaders(MultiMap deliveryHeaders) {
        String json = deliveryHeaders.get(MessageMetadata.HEADERS.getHeader());
        if (json == null) {
            getLogger().error("No headers in the message for operation {}", getOperation());
            return Optional.empty();
        }
        try {
            return Optional.of(ProtoUtil.jsonToProtobuf(json, Headers.newBuilder()));
        } catch (Exception e) {
            getLogger().error("Unreadable headers {} for operation {}", json, getOperation(), e);
            return Optional.empty();
        }
    }
}
