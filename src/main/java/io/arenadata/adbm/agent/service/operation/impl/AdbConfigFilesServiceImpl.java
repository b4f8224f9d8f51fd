/*
 * getFiles chains two steps. First the SQL executor returns every data directory, ordered by
 * content and then dbid. Then, inside futureExecutor.tryExecuteBlocking, each directory is paired
 * with the four file names, and only paths that exist as regular files on this host's disk are
 * kept. backup and restore do no file work in Java: each builds one bash command line from
 * shell-quoted paths, hands it to the bash executor, and on success returns that command in the
 * gRPC response. A failed SQL or bash future passes through unchanged, because compose and map run
 * only on success.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetAdbConfigFilesForBackupResponse;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.service.operation.AdbConfigFilesService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

import static io.arenadata.adbm.common.utils.Utils.shellQuote;

/**
 * The configuration files of the cluster's instances (those of every data directory in
 * gp_segment_configuration that are on this host): lists them, copies them into a backup directory
 * under their full paths, and copies them back from there.
 */
@Service
@RequiredArgsConstructor
public class AdbConfigFilesServiceImpl implements AdbConfigFilesService {
    /**
     * Only these names are looked for in each data directory; any other file there is never
     * listed.
     */
    private static final List<String> CONFIG_FILES = List.of("postgresql.conf", "postgresql.auto.conf",
            "pg_hba.conf", "pg_ident.conf");
    /**
     * Ordering by content and then dbid fixes the order of the returned file list.
     */
    private static final String GET_DATA_DIRS_QUERY = "select datadir from gp_segment_configuration order by content, dbid";

    private final SqlCommandExecutor sqlCommandExecutor;
    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final AdbmAgentProperties adbmAgentProperties;

    @Override
    public Future<GetAdbConfigFilesForBackupResponse> getFiles() {
        // The query runs with the agent's configured info timeout. Each element under ROWS_KEY is
        // treated as an array of row objects, and datadir is read from each row.
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(GET_DATA_DIRS_QUERY)
                        .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
                        .build())
                .compose(result -> futureExecutor.tryExecuteBlocking(() -> GetAdbConfigFilesForBackupResponse.newBuilder()
                        .addAllFile(result.getJsonArray(SqlCommandExecutor.ROWS_KEY).stream()
                                .flatMap(rows -> ((JsonArray) rows).stream())
                                .map(row -> ((JsonObject) row).getString("datadir"))
                                .flatMap(dataDir -> CONFIG_FILES.stream().map(file -> Paths.get(dataDir, file)))
                                .filter(Files::isRegularFile)
                                .map(Object::toString)
                                .collect(Collectors.toList()))
                        .build()));
    }

    /**
     * Example: backupDir /bk and file /data/p1/pg_hba.conf give mkdir -p /bk && cp --parents
     * /data/p1/pg_hba.conf /bk, with each path shell-quoted, and the copy lands at
     * /bk/data/p1/pg_hba.conf. mkdir -p comes first because cp needs its target directory to
     * exist.
     */
    @Override
    public Future<AdbmGrpcResponse> backup(BackupAdbConfigFilesRequest request) {
        // --parents keeps each file's full path under the backup directory.
        String command = String.format("mkdir -p %s && cp --parents %s %s", shellQuote(request.getBackupDir()),
                request.getFileList().stream().map(Utils::shellQuote).collect(Collectors.joining(" ")),
                shellQuote(request.getBackupDir()));
        // The success response is built only if the command succeeds, and it carries the exact
        // command string.
        return bashCommandExecutor.execute(command)
                .map(out -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), List.of(command)));
    }

    @Override
    public Future<AdbmGrpcResponse> restore(RestoreAdbConfigFilesRequest request) {
        // Each file is copied from its mirror under backupDir back to its own path. Paths.get
        // joins the two parts and collapses the double slash, so /bk plus /data/p1/pg_hba.conf
        // gives /bk/data/p1/pg_hba.conf, the layout that backup made. The cp steps are joined with
        // &&, so the first failing copy stops the rest, and an empty file list yields an empty
        // command string.
        String command = request.getFileList().stream()
                .map(file -> String.format("cp %s %s", shellQuote(Paths.get(request.getBackupDir(), file).toString()),
                        shellQuote(file)))
                .collect(Collectors.joining(" && "));
        return bashCommandExecutor.execute(command)
                .map(out -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), List.of(command)));
    }
}
