/*
 * Fetches every row of the segment catalog through the SQL executor, using the agent's info
 * timeout. It copies each row's ten columns one-to-one into a protobuf entry. Entries keep the
 * query's content-then-dbid order, and a failed SQL future passes through without mapping.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.AdbSegmentConfiguration;
import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.service.operation.AdbSegmentConfigurationService;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Reads the cluster's segment configuration, one entry per instance of gp_segment_configuration.
 */
@Service
@RequiredArgsConstructor
public class AdbSegmentConfigurationServiceImpl implements AdbSegmentConfigurationService {
    /**
     * The selected column names must match the keys read in the mapping below; renaming only one
     * side breaks the response.
     */
    private static final String GET_SEGMENT_CONFIGURATION_QUERY = "select dbid, content, role, preferred_role, mode, "
            + "status, port, hostname, address, datadir from gp_segment_configuration order by content, dbid";

    private final SqlCommandExecutor sqlCommandExecutor;
    private final AdbmAgentProperties adbmAgentProperties;

    @Override
    public Future<AdbSegmentConfigurationResponse> getConfiguration() {
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(GET_SEGMENT_CONFIGURATION_QUERY)
                        .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
                        .build())
                .map(result -> {
                    AdbSegmentConfigurationResponse.Builder response = AdbSegmentConfigurationResponse.newBuilder();
                    // Each element under ROWS_KEY is cast to an array of row objects. A null
                    // column fails the mapping, because unboxing an Integer and the protobuf
                    // string setters both reject null.
                    result.getJsonArray(SqlCommandExecutor.ROWS_KEY).stream()
                            .flatMap(rows -> ((JsonArray) rows).stream())
                            .map(row -> (JsonObject) row)
                            .forEach(row -> response.addConfiguration(AdbSegmentConfiguration.newBuilder()
                                    .setDbid(row.getInteger("dbid"))
                                    .setContent(row.getInteger("content"))
                                    .setRole(row.getString("role"))
                                    .setPreferredRole(row.getString("preferred_role"))
                                    .setMode(row.getString("mode"))
                                    .setStatus(row.getString("status"))
                                    .setPort(row.getInteger("port"))
                                    .setHostname(row.getString("hostname"))
                                    .setAddress(row.getString("address"))
                                    .setDatadir(row.getString("datadir"))));
                    return response.build();
                });
    }
}
