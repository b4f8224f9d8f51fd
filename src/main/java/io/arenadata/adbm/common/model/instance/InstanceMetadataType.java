package io.arenadata.adbm.common.model.instance;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Keys of the Eureka instance metadata shared by the agents and the manager.
 */
@Getter
@RequiredArgsConstructor
public enum InstanceMetadataType {
    TYPE("type"),
    STATUS("status"),
    CLUSTER_NAME("clusterName"),
    CLUSTER_GUID("clusterGuid"),
    VERSION("version"),
    CLUSTER_VERSION("clusterVersion"),
    PGBACKREST_VERSION("pgbackrestVersion"),
    SERVER_ROLES("serverRoles"),
    HOST_NAME("hostName"),
    GRPC_PORT("grpcPort");

    private final String value;
}
