/*
 * Runs the shared GET_DATABASES_QUERY through the SQL executor with the agent's info timeout. It
 * copies each row's datname into the response in the order the rows come back.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetDatabasesResponse;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.DatabaseService;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Lists the names of the cluster's databases, as pg_database holds them.
 */
@Service
@RequiredArgsConstructor
public class DatabaseServiceImpl implements DatabaseService {
    private final SqlCommandExecutor sqlCommandExecutor;
    private final AdbmAgentProperties adbmAgentProperties;

    @Override
    public Future<GetDatabasesResponse> list() {
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(AgentCommands.GET_DATABASES_QUERY)
                        .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
                        .build())
                .map(result -> {
                    GetDatabasesResponse.Builder response = GetDatabasesResponse.newBuilder();
                    // Each element under ROWS_KEY is cast to an array of row objects; with no rows
                    // the response holds no databases. A failed SQL future skips this mapping.
                    result.getJsonArray(SqlCommandExecutor.ROWS_KEY).stream()
                            .flatMap(rows -> ((JsonArray) rows).stream())
                            .forEach(row -> response.addDatabase(((JsonObject) row).getString("datname")));
                    return response.build();
                });
    }
}
