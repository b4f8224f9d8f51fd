/*
 * Builds the infrastructure beans the agent runs on. A single Vert.x instance, coreVertx, is
 * created first and passed to the gRPC server and the Postgres pool, so both run on its threads.
 * It also registers a codec on that instance so that PgBackrestProgressRequest objects can go on
 * the local event bus. The gRPC server takes only the Netty and SSL settings that are present, and
 * the pool is built from the pg.uri property. On shutdown Spring closes coreVertx and the pool.
 */
package io.arenadata.adbm.agent.configuration;

import ADBM.agent.PgBackrestProgressRequest;
import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.configuration.properties.SslProperties;
import io.arenadata.adbm.agent.configuration.properties.VertxProperties;
import io.arenadata.adbm.agent.grpc.VertxGrpcAdbmAgentService;
import io.arenadata.adbm.common.utils.SslUtils;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.net.KeyStoreOptions;
import io.vertx.grpc.VertxServer;
import io.vertx.grpc.VertxServerBuilder;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.PoolOptions;

import java.time.Clock;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The infrastructure beans: Vert.x, the gRPC server of the agent, the database pool.
 */
@Configuration
public class AppConfiguration {

    /**
     * A single UTC clock held as a constant, so time read through it does not depend on the host's
     * time zone.
     */
    public static final Clock SYSTEM_CLOCK = Clock.systemUTC();

    @Bean(name = "coreVertx", destroyMethod = "close")
    public Vertx coreVertx(VertxProperties properties) {
        // The worker execute time limit is always set from properties; the Vert.x blocked-thread
        // checker warns about a worker task that runs longer than this.
        VertxOptions options = new VertxOptions()
                .setMaxWorkerExecuteTime(properties.getMaxWorkerExecuteTime())
                .setMaxWorkerExecuteTimeUnit(properties.getMaxWorkerExecuteTimeUnit());
        // Pool sizes change only when a pools section is configured; otherwise Vert.x keeps its
        // default event-loop and worker pool sizes.
        Optional.ofNullable(properties.getPools()).ifPresent(pools -> options
                .setEventLoopPoolSize(pools.getEventLoopPoolSize())
                .setWorkerPoolSize(pools.getWorkerPoolSize()));
        Vertx vertx = Vertx.vertx(options);
        // START and STOP of pgBackrestProgress are sent as protobuf objects.
        vertx.eventBus().registerDefaultCodec(PgBackrestProgressRequest.class,
                new LocalMessageCodec<>(PgBackrestProgressRequest.class));
        return vertx;
    }

    /**
     * Closing coreVertx stops the server.
     */
    @Bean(destroyMethod = "")
    public VertxServer vertxServer(@Qualifier("coreVertx") Vertx vertx, GrpcProperties grpcProperties,
                                   SslProperties sslProperties, VertxGrpcAdbmAgentService service) {
        // The service is added first, and every Netty and SSL option below changes this same
        // builder before build() is called.
        VertxServerBuilder builder = VertxServerBuilder.forAddress(vertx, grpcProperties.getHost(), grpcProperties.getPort())
                .addService(service);
        // Each Netty setting is applied only when it is non-null, so a missing property keeps the
        // grpc-netty default instead of replacing it with zero.
        Optional.ofNullable(grpcProperties.getNettyServerProperties()).ifPresent(netty -> {
            var nettyBuilder = builder.nettyBuilder();
            Optional.ofNullable(netty.getFlowControlWindow()).ifPresent(nettyBuilder::flowControlWindow);
            Optional.ofNullable(netty.getInitialFlowControlWindow()).ifPresent(nettyBuilder::initialFlowControlWindow);
            Optional.ofNullable(netty.getMaxConcurrentCallsPerConnection()).ifPresent(nettyBuilder::maxConcurrentCallsPerConnection);
            // Keepalive, connection age and idle values are read as milliseconds; the windows,
            // call counts and sizes are passed on without conversion.
            Optional.ofNullable(netty.getKeepAliveTime()).ifPresent(ms -> nettyBuilder.keepAliveTime(ms, TimeUnit.MILLISECONDS));
            Optional.ofNullable(netty.getKeepAliveTimeout()).ifPresent(ms -> nettyBuilder.keepAliveTimeout(ms, TimeUnit.MILLISECONDS));
            Optional.ofNullable(netty.getPermitKeepAliveTime()).ifPresent(ms -> nettyBuilder.permitKeepAliveTime(ms, TimeUnit.MILLISECONDS));
            Optional.ofNullable(netty.getPermitKeepAliveWithoutCalls()).ifPresent(nettyBuilder::permitKeepAliveWithoutCalls);
            Optional.ofNullable(netty.getMaxConnectionAge()).ifPresent(ms -> nettyBuilder.maxConnectionAge(ms, TimeUnit.MILLISECONDS));
            Optional.ofNullable(netty.getMaxConnectionAgeGrace()).ifPresent(ms -> nettyBuilder.maxConnectionAgeGrace(ms, TimeUnit.MILLISECONDS));
            Optional.ofNullable(netty.getMaxConnectionIdle()).ifPresent(ms -> nettyBuilder.maxConnectionIdle(ms, TimeUnit.MILLISECONDS));
            Optional.ofNullable(netty.getMaxInboundMessageSize()).ifPresent(nettyBuilder::maxInboundMessageSize);
            Optional.ofNullable(netty.getMaxInboundMetadataSize()).ifPresent(nettyBuilder::maxInboundMetadataSize);
        });
        // With SSL on, the server presents the key store and checks clients against the trust
        // store; getClientAuth decides whether a client certificate is requested or required.
        if (sslProperties.isEnabled()) {
            builder.useSsl(options -> options.setSsl(true)
                    .setKeyCertOptions(new KeyStoreOptions().setType(sslProperties.getKeyStoreType())
                            .setPath(sslProperties.getKeyStore()).setPassword(sslProperties.getKeyStorePassword()))
                    .setTrustOptions(new KeyStoreOptions().setType(sslProperties.getTrustStoreType())
                            .setPath(sslProperties.getTrustStore()).setPassword(sslProperties.getTrustStorePassword()))
                    .setClientAuth(getClientAuth(sslProperties.getClientAuth())));
        }
        // build() only creates the server; it does not bind the port.
        return builder.build();
    }

    /**
     * The pool that runs the agent's SQL on the coordinator.
     */
    @Bean(name = "pgJdbcPool", destroyMethod = "close")
    public PgPool pgJdbcPool(@Qualifier("coreVertx") Vertx vertx,
                             @Value("${pg.uri}") String uri,
                             @Value("${pg.pool-size:4}") int poolSize) {
        // PgConnectOptions.fromUri reads the host, port, database and credentials from the URI;
        // the pool keeps at most poolSize connections, 4 unless pg.pool-size is set.
        return PgPool.pool(vertx, PgConnectOptions.fromUri(uri), new PoolOptions().setMaxSize(poolSize));
    }

    @Bean
    public ObjectMapper objectMapper() {
        // Unknown JSON properties are ignored instead of failing deserialization, so extra fields
        // in the parsed input do not break reading.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The server side of the client's setting, read as SslUtils reads it.
     */
    private static ClientAuth getClientAuth(String clientAuth) {
        // OPTIONAL maps to REQUEST, where a certificate is asked for but not required; REQUIRE
        // maps to REQUIRED; any other value turns client authentication off.
        switch (SslUtils.getClientAuth(clientAuth)) {
            case OPTIONAL:
                return ClientAuth.REQUEST;
            case REQUIRE:
                return ClientAuth.REQUIRED;
            default:
                return ClientAuth.NONE;
        }
    }
}
