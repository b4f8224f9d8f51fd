/*
 * Creates the verticle that serves progress operations and its deployment options. The constructor
 * accepts handlers of any Serializable result type and keeps those whose operation is in
 * AgentOperation.PROGRESS_OPERATIONS. It stores them under one element type, so a single
 * ServiceVerticle can hold handlers with different result types. options() reads the pool size,
 * worker time limit and instance count from the progress section of VerticleProperties.
 */
package io.arenadata.adbm.agent.factory.verticle.impl;

import io.arenadata.adbm.agent.configuration.properties.VerticleProperties;
import io.arenadata.adbm.agent.factory.verticle.VerticleFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.verticle.ServiceVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ProgressServiceVerticleFactory implements VerticleFactory {

    private final Vertx vertx;
    private final VerticleProperties verticleProperties;
    private final Collection<ServiceHandler<Serializable>> handlers;

    public ProgressServiceVerticleFactory(@Qualifier("coreVertx") Vertx vertx,
                                          VerticleProperties verticleProperties,
                                          Collection<ServiceHandler<? extends Serializable>> handlers) {
        this.vertx = vertx;
        this.verticleProperties = verticleProperties;
        this.handlers = handlers.stream()
                .filter(handler -> AgentOperation.PROGRESS_OPERATIONS.contains(handler.getOperation()))
                .map(handler -> (ServiceHandler<Serializable>) handler)
                .collect(Collectors.toSet());
    }

    @Override
    public Verticle create() {
        return new ServiceVerticle<>(vertx, handlers);
    }

    @Override
    public DeploymentOptions options() {
        return new DeploymentOptions()
                .setWorkerPoolName("progress-service-worker-thread")
                .setWorkerPoolSize(verticleProperties.getProgressServiceVerticleProperties().getWorkerPoolSize())
                .setMaxWorkerExecuteTime(verticleProperties.getProgressServiceVerticleProperties().getMaxWorkerExecuteTimeMs())
                .setMaxWorkerExecuteTimeUnit(TimeUnit.MILLISECONDS)
                .setInstances(verticleProperties.getProgressServiceVerticleProperties().getInstances());
    }
}
