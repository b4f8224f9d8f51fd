/*
 * Answers cluster information and single setting requests for the agent, returning Vert.x futures
 * built either from SQL queries or from a shell command. For SQL requests the version and
 * postmaster start time come from the database, and any returned row means the cluster is up. For
 * other request types the version is scraped from command output, and up or down comes from the
 * locally tracked cluster state. Setting lookups run a templated SQL query with the requested name
 * escaped as a string literal.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.ClusterStatus;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetPgSettingRequest;
import ADBM.agent.GetPgSettingResponse;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.common.ClusterStateService;
import io.arenadata.adbm.agent.service.common.model.DatabaseClusterState;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.regex.Matcher;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ClusterInfoService {

    private final BashCommandExecutor bashCommandExecutor;
    private final SqlCommandExecutor sqlCommandExecutor;
    private final AdbmAgentProperties adbmAgentProperties;
    private final ClusterStateService clusterStateService;
    private final CompatibilityProperties compatibilityProperties;

    /**
     * Dispatches on request type: SQL goes to the database, and every other type, including an
     * unset one, takes the command path.
     */
    public Future<ClusterInfoResponse> getInfo(final CommandType type) {
        if (CommandType.SQL == type) {
            return getInfoFromDb();
        } else {
            return getInfoFromCommand()
                .map(info -> {
                    // Starts from CLUSTER_DOWN so an absent cluster state reports down; only
                    // IN_PRODUCTION becomes CLUSTER_UP. The start time is copied from the command
                    // result, which getInfoFromCommand never sets.
                    ClusterInfoResponse.Builder response = ClusterInfoResponse.newBuilder()
                        .setVersion(info.getVersion())
                        .setStartTime(info.getStartTime())
                        .setStatus(ClusterStatus.CLUSTER_DOWN);
                    clusterStateService.getClusterState()
                        .ifPresent(state -> response.setStatus(state == DatabaseClusterState.IN_PRODUCTION ?
                            ClusterStatus.CLUSTER_UP : ClusterStatus.CLUSTER_DOWN));
                    return response.build();
                });
        }
    }

    public Future<GetPgSettingResponse> getPgSetting(final GetPgSettingRequest pgSettingRequest) {
        // single quotes are doubled so the name stays inside the SQL literal
        String command = String.format(AgentCommands.GET_PG_SETTING_TEMPLATE,
            pgSettingRequest.getName().replace("'", "''"));
        // Runs with the info request timeout and takes the setting column of any returned row;
        // with no rows, orElseThrow throws inside map, which fails the returned future.
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
            .setType(CommandType.SQL)
            .addCommand(command)
            .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
            .build())
            .map(result -> result.getJsonArray(SqlCommandExecutor.ROWS_KEY).stream()
                .flatMap(rows -> ((JsonArray) rows).stream())
                .map(row -> (JsonObject) row)
                .map(row -> GetPgSettingResponse.newBuilder()
                    .setValue(row.getString("setting"))
                    .build())
                .findAny()
                .orElseThrow());
    }

    /**
     * A returned row yields CLUSTER_UP with the version string and the start time parsed as a
     * ZonedDateTime and converted to epoch milliseconds; a parse failure fails the future. No rows
     * yields a response carrying only CLUSTER_DOWN.
     */
    private Future<ClusterInfoResponse> getInfoFromDb() {
        String sql = "select version(), pg_postmaster_start_time();";
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
            .setType(CommandType.SQL)
            .addAllCommand(Collections.singletonList(sql))
            .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
            .build())
            .map(result -> result.getJsonArray(SqlCommandExecutor.ROWS_KEY).stream()
                .flatMap(rows -> ((JsonArray) rows).stream())
                .map(row -> (JsonObject) row)
                .map(row -> ClusterInfoResponse.newBuilder()
                    .setVersion(row.getString("version"))
                    .setStartTime(ZonedDateTime.parse(row.getString("pg_postmaster_start_time"))
                        .toInstant()
                        .toEpochMilli())
                    .setStatus(ClusterStatus.CLUSTER_UP)
                    .build())
                .findAny().orElseGet(() -> ClusterInfoResponse.newBuilder()
                    .setStatus(ClusterStatus.CLUSTER_DOWN)
                    .build()));
    }

    /**
     * Uses the plain PostgreSQL version command when the ADPG flag is set, otherwise the
     * pg_ctl-based one. Only the version is set on the result; status and start time are filled by
     * the caller.
     */
    private Future<ClusterInfoResponse> getInfoFromCommand() {
        String command = compatibilityProperties.isAdpg() ? AgentCommands.PG_GET_VERSION_COMMAND : AgentCommands.GP_GET_VERSION_PG_CTL_COMMAND;
        return bashCommandExecutor.execute(CommandRequest.newBuilder().addCommand(command).build())
            .map(info -> {
                // An absent out field makes the matcher call throw, which fails the future rather
                // than producing the placeholder.
                String out = info.getString("out");
                Matcher matcher = ClusterVersionPatterns.INTERNAL_CLUSTER_VERSION_PATTERN.matcher(out);
                String version;
                // The first match of the internal version pattern anywhere in the output is used;
                // no match gives -1.-1.-1, the same placeholder the metadata reporter uses.
                if (matcher.find()) {
                    version = matcher.group();
                } else {
                    version = "-1.-1.-1";
                }

                return ClusterInfoResponse.newBuilder()
                    .setVersion(version)
                    .build();
            });
    }
}
