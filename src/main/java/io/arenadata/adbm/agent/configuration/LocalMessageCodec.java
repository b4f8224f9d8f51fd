package io.arenadata.adbm.agent.configuration;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

/**
 * Lets an immutable object (a protobuf message) travel on the event bus inside this JVM as it is.
 */
public class LocalMessageCodec<T> implements MessageCodec<T, T> {
    private final Class<T> type;

    public LocalMessageCodec(Class<T> type) {
        this.type = type;
    }

    @Override
    public void encodeToWire(Buffer buffer, T t) {
        throw new UnsupportedOperationException("Local only: " + name());
    }

    @Override
    public T decodeFromWire(int pos, Buffer buffer) {
        throw new UnsupportedOperationException("Local only: " + name());
    }

    @Override
    public T transform(T t) {
        return t;
    }

    @Override
    public String name() {
        return "local-" + type.getName();
    }

    @Override
    public byte systemCodecID() {
        return -1;
    }
}
