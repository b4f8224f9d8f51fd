/*
 * Supplies a verticle that wraps the injected gRPC VertxServer, plus deployment options whose
 * worker pool size, worker execution time limit and instance count come from the gRPC section of
 * VerticleProperties.
 */
package io.arenadata.adbm.agent.factory.verticle.impl;

import io.arenadata.adbm.agent.configuration.properties.VerticleProperties;
import io.arenadata.adbm.agent.factory.verticle.VerticleFactory;
import io.arenadata.adbm.agent.verticle.GrpcVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.grpc.VertxServer;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class GrpcVerticleFactory implements VerticleFactory {

    private final VertxServer vertxServer;
    private final VerticleProperties verticleProperties;

    @Override
    public Verticle create() {
        // Every verticle created here receives the same server object, so when more than one
        // instance is configured they all share it.
        return new GrpcVerticle(vertxServer);
    }

    @Override
    public DeploymentOptions options() {
        return new DeploymentOptions()
                .setWorkerPoolName("grpc-worker-thread")
                .setMaxWorkerExecuteTime(verticleProperties.getGrpc().getMaxWorkerExecuteTimeMs())
                .setMaxWorkerExecuteTimeUnit(TimeUnit.MILLISECONDS)
                .setWorkerPoolSize(verticleProperties.getGrpc().getWorkerPoolSize())
                .setInstances(verticleProperties.getGrpc().getInstances());
    }

    public GrpcVerticleFactory(final VertxServer vertxServer, final VerticleProperties verticleProperties) {
        this.vertxServer = vertxServer;
        this.verticleProperties = verticleProperties;
    }
}
