/*
 * Ties agent startup and manager refresh to Spring events. start runs once on
 * ApplicationReadyEvent, deploys one verticle per factory on the coreVertx instance, and waits for
 * every deployment before it touches the cache. updateManagers runs at the start of start and
 * again on every HeartbeatEvent. If any deployment fails, the Spring context is shut down and the
 * JVM exits with status 1.
 */
package io.arenadata.adbm.agent.configuration;

import io.arenadata.adbm.agent.factory.verticle.VerticleFactory;
import io.arenadata.adbm.agent.grpc.VertxGrpcAdbmAgentService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Starts the agent once Spring is ready: finds the managers, deploys the verticles (the gRPC
 * server and the handlers on the event bus), then sends the requests left in the cache again.
 * The managers are looked up again after each fetch of the Eureka registry.
 */
@Slf4j
@Component
public class AgentStarter {
    private final Vertx vertx;
    private final List<VerticleFactory> verticleFactories;
    private final VertxGrpcAdbmAgentService agentService;
    private final ManagerDiscoveryService managerDiscoveryService;
    private final ApplicationContext context;

    public AgentStarter(@Qualifier("coreVertx") Vertx vertx, List<VerticleFactory> verticleFactories,
                        VertxGrpcAdbmAgentService agentService, ManagerDiscoveryService managerDiscoveryService,
                        ApplicationContext context) {
        this.vertx = vertx;
        this.verticleFactories = verticleFactories;
        this.agentService = agentService;
        this.managerDiscoveryService = managerDiscoveryService;
        this.context = context;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // Discovery runs before anything is deployed; updateManagers catches every exception, so a
        // failed lookup is only logged and startup goes on.
        updateManagers();
        // Given a supplier, deployVerticle calls factory.create once for each instance, so
        // options() can ask for several instances of the same verticle.
        List<Future<String>> deployments = verticleFactories.stream()
                .map(factory -> vertx.deployVerticle(factory::create, factory.options()))
                .collect(Collectors.toList());
        // Future.all fails as soon as any one deployment fails, so the success branch runs only
        // when every verticle is up.
        Future.all(deployments)
                .onSuccess(done -> {
                    log.info("Agent started: {} verticles deployed", deployments.size());
                    agentService.processCachedMessages();
                })
                .onFailure(error -> {
                    log.error("Agent start failed", error);
                    // SpringApplication.exit closes the context and returns the code from the
                    // generator, here 1, which System.exit then uses as the process status.
                    System.exit(SpringApplication.exit(context, () -> 1));
                });
    }

    @EventListener(HeartbeatEvent.class)
    public void updateManagers() {
        try {
            managerDiscoveryService.update();
        } catch (Exception e) {
            log.error("Manager discovery failed: {}", e.getMessage());
        }
    }
}
