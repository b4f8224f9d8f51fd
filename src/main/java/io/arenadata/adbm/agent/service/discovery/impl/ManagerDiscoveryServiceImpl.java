/*
 * Keeps gRPC stubs to manager instances, keyed by "host:grpcPort" and refreshed from Eureka by
 * update(). Each update drops targets no longer reported UP, shutting down their channels through
 * remove. It then adds stubs for newly seen targets. Readers use the concurrent map without
 * locking, while remove and update synchronize on the map so their changes do not interleave.
 */
package io.arenadata.adbm.agent.service.discovery.impl;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.factory.GrpcStubFactory;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.grpc.ManagedChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ManagerDiscoveryServiceImpl implements ManagerDiscoveryService {

    private final GrpcStubFactory grpcStubFactory;
    private final EurekaClient eurekaClient;
    private final String managerApplicationName;
    /**
     * Doubles as the lock object for remove and update.
     */
    private final Map<String, ManagerServerStub> servers = new ConcurrentHashMap<>();

    public ManagerDiscoveryServiceImpl(final GrpcStubFactory grpcStubFactory,
                                       final EurekaClient eurekaClient,
                                       @Value("${manager.app-name:ADBM MANAGER}")
                                       final String managerApplicationName) {
        this.grpcStubFactory = grpcStubFactory;
        this.eurekaClient = eurekaClient;
        this.managerApplicationName = managerApplicationName;
    }

    @Override
    public Optional<ManagerServerStub> get() {
        // No particular manager is preferred, because the map's iteration order is unspecified.
        return servers.values().stream().findFirst();
    }

    @Override
    public Optional<ManagerServerStub> get(final String target) {
        return Optional.ofNullable(servers.get(target));
    }

    @Override
    public Collection<ManagerServerStub> getAll() {
        // Returns the map's live values view, so later updates show through to holders of this
        // collection.
        return servers.values();
    }

    @Override
    public void remove(final String target) {
        // update calls remove while already holding this lock; Java monitors are reentrant, so
        // this does not deadlock.
        synchronized (servers) {
            try {
                Optional.ofNullable(servers.remove(target))
                        .ifPresent(server -> {
                            ((ManagedChannel) server.getStub().getChannel()).shutdown();
                            log.info("Remove server: {}", target);
                        });
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    @Override
    public void update() {
        synchronized (servers) {
            val targets = getTargets();
            try {
                // Removing entries while streaming over the key set is allowed because
                // ConcurrentHashMap iterators are weakly consistent.
                servers.keySet().stream()
                        .filter(target -> !targets.contains(target))
                        .forEach(this::remove);

                // New stubs are collected first and added in one putAll, so a stub factory failure
                // for one target only skips that target.
                Map<String, ManagerServerStub> addedServers = new HashMap<>();
                targets.stream()
                        .distinct()
                        .filter(target -> !servers.containsKey(target))
                        .forEach(target -> {
                            try {
                                addedServers.put(target, new ManagerServerStub(target, grpcStubFactory.getManagerStub(target)));
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }
                        });

                servers.putAll(addedServers);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * If Eureka does not know the application, the empty set makes the next update remove every
     * cached server.
     */
    private Collection<String> getTargets() {
        return Optional.ofNullable(eurekaClient.getApplication(managerApplicationName))
                .map(app -> app.getInstances()
                        .stream()
                        .filter(instanceInfo -> InstanceInfo.InstanceStatus.UP.equals(instanceInfo.getStatus()))
                        .sorted(Comparator.comparingLong(instanceInfo -> instanceInfo.getLeaseInfo().getServiceUpTimestamp()))
                        .map(this::getTargetServer)
                        .collect(Collectors.toSet()))
                .orElse(Collections.emptySet());
    }

    private String getTargetServer(InstanceInfo instanceInfo) {
        // A host "mgr1" with grpc port metadata "9090" yields "mgr1:9090". A missing or
        // non-numeric port makes Integer.parseInt throw. Because getTargets runs before update's
        // try block, that exception leaves update with the map unchanged.
        return String.format("%s:%s",
                instanceInfo.getHostName(),
                Integer.parseInt(instanceInfo.getMetadata().get(InstanceMetadataType.GRPC_PORT.getValue())));
    }

}
