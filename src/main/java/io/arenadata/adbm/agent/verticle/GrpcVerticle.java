package io.arenadata.adbm.agent.verticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.grpc.VertxServer;

public class GrpcVerticle extends AbstractVerticle {

    private final VertxServer vertxServer;

    public GrpcVerticle(VertxServer vertxServer) {
        this.vertxServer = vertxServer;
    }

    /**
     * The deployment fails when the server cannot bind its address.
     */
    @Override
    public void start(Promise<Void> startPromise) {
        vertxServer.start(startPromise);
    }
}
