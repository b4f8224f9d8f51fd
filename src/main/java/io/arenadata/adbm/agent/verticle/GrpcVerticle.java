package io.arenadata.adbm.agent.verticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.grpc.VertxServer;

import java.io.IOException;

public class GrpcVerticle extends AbstractVerticle {

    private final VertxServer vertxServer;

    public GrpcVerticle(VertxServer vertxServer) {
        this.vertxServer = vertxServer;
    }

    /**
     * An IOException thrown here makes Vert.x fail this verticle's deployment.
     */
    @Override
    public void start() throws IOException {
        vertxServer.start();
    }
}
