/*
 * Reads the database cluster state by running shell commands through BashCommandExecutor. It first
 * echoes MASTER_DATA_DIRECTORY to find the master data directory. It then runs pg_controldata on
 * that directory, filtered by grep down to the state line, strips the label and maps the remaining
 * text to a DatabaseClusterState. The no-argument getClusterState checks the directory before
 * delegating to the overload that takes it explicitly.
 */
package io.arenadata.adbm.agent.service.common;

import ADBM.agent.IgnoreExitCodesParam;

import io.arenadata.adbm.agent.service.common.model.DatabaseClusterState;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ClusterStateService {

    private static final String DATABASE_CLUSTER_STATE_PROPERTY_NAME = "Database cluster state";
    private static final String GET_DATABASE_CLUSTER_STATE_COMMAND_TEMPLATE = "pg_controldata %s | grep '%s'";

    private final BashCommandExecutor commandExecutor;

    public String getMasterDataDir() throws Exception {
        return commandExecutor.run("echo $MASTER_DATA_DIRECTORY");
    }

    @SneakyThrows
    public Optional<DatabaseClusterState> getClusterState() {
        String masterDataDir = getMasterDataDir();
        // An unset variable echoes as an empty string, and a stale value may name a missing
        // directory; either way, empty is returned without running pg_controldata.
        if (StringUtils.isEmpty(masterDataDir) || !Files.exists(Paths.get(masterDataDir))) {
            return Optional.empty();
        }

        return getClusterState(masterDataDir);
    }

    public Optional<DatabaseClusterState> getClusterState(String masterDataDir) throws Exception {
        IgnoreExitCodesParam ignoreExitCodes = IgnoreExitCodesParam.newBuilder()
            .build();
        // The grep output has the form "Database cluster state: in production"; removing the label
        // plus colon and trimming leaves "in production", which getByValue then maps.
        String clusterStateValue = commandExecutor.run(Collections.singletonList(String.format(GET_DATABASE_CLUSTER_STATE_COMMAND_TEMPLATE, masterDataDir, DATABASE_CLUSTER_STATE_PROPERTY_NAME)),
                -1, ignoreExitCodes).replace(DATABASE_CLUSTER_STATE_PROPERTY_NAME + ":", "").trim();

        return DatabaseClusterState.getByValue(clusterStateValue);
    }
}
