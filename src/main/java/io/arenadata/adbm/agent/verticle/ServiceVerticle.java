package io.arenadata.adbm.agent.verticle;

import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;

import java.util.Collection;

/**
 * Registers each of its handlers as the event-bus consumer at the address of the handler's operation.
 */
public class ServiceVerticle<T> extends AbstractVerticle {

    private final Collection<ServiceHandler<T>> handlers;

    public ServiceVerticle(Vertx vertx, Collection<ServiceHandler<T>> handlers) {
        this.vertx = vertx;
        this.handlers = handlers;
    }

    @Override
    public void start() {
        handlers.forEach(handler -> vertx.eventBus().<T>consumer(handler.getOperation().getName(), handler));
    }
}
