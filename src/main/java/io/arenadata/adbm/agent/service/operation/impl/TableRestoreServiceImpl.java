/*
 * Restores chosen tables from pgBackRest backups of database segments by way of temporary postgres
 * instances. fetchData reads stanza ports from the temp pgBackRest INI file and prepares a locked
 * temp directory. It then runs the segment backups in sequential batches of processCount parallel
 * pipelines: restore with an empty recovery filter, start, await readiness, write the table
 * filter, stop, restore again with that filter, start, await, export DDL or data, stop, and clear
 * the data folder. Per-stanza outcomes gather in one FetchDataForRestoreResult, returned as JSON.
 * restoreTable later loads those files into a database, and cleanupTempData clears the directory.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.CommandRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.IgnoreExitCodesParam;
import ADBM.agent.RestoreTableRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.TableProperties;
import io.arenadata.adbm.agent.dto.AwaitSegmentResult;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.TableRestoreService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.OpenCircuitException;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TableRestoreServiceImpl implements TableRestoreService {
    private static final Logger log = LoggerFactory.getLogger(TableRestoreServiceImpl.class);
    /**
     * Operation name sent with both pgBackRest restore requests that startInParallel builds for
     * each stanza.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_RESTORE.getName();
    /**
     * Expected output of a successful check. awaitSegmentReady compares both the echoed exit
     * status of the postmaster.pid test and the readiness command output with it, so only an exact
     * "0" passes.
     */
    protected static final String SUCCESS_RESULT = "0";
    /**
     * Code carried by the CommandExecutorException raised when a readiness check fails or
     * postmaster.pid is gone.
     */
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Postgres on port: %s is ready. Response code: %s ";
    private static final String FAIL_MESSAGE = "Postgres on port: %s is not ready yet. Response code: %s ";
    /**
     * Format arguments are the port and then the data directory, in that order, as filled in
     * awaitSegmentReady.
     */
    public static final String POSTGRES_DEAD = "Postgres on port: %s is dead (postmaster.pid is missing in data directory %s). Terminating.";
    /**
     * Name under which the factory creates the single breaker used by every readiness wait of this
     * service.
     */
    private static final String CIRCUIT_BREAKER_NAME = "check-segment-started-breaker";

    /**
     * Written per stanza under <directory>/<stanza>/. It first holds an empty JSON list for the
     * system-table restore, and the table OID query command later writes to the same path for the
     * second restore.
     */
    protected static final String RECOVERY_FILTER_FILE_NAME = "recovery_filter.json";
    /**
     * Sub-directory of <directory>/<stanza>/<database> that dumpDDL creates and restoreTable reads
     * as <table>.sql files.
     */
    protected static final String DDL_DIR = "ddl";
    /**
     * JSON table list written by the DDL copy command beside the ddl directory and parsed by
     * readTablesFile.
     */
    protected static final String TABLE_LIST_FILE_NAME = "tables.json";
    /**
     * Per-stanza data directory that pgBackRest restores into and the temporary postgres runs on;
     * its contents are cleared when a pipeline ends, on success and on failure alike.
     */
    protected static final String DATA_DIR = "data";
    /**
     * Marker searched for in the pg_ctl start output by startSegment.
     */
    private static final String FATAL_LOG = "FATAL";
    /**
     * Marker whose presence anywhere in the DDL load output makes restoreTable fail.
     */
    private static final String ERROR_LOG = "ERROR";

    /**
     * Key of the command output inside the JsonObject that the executor returns for CommandRequest
     * calls.
     */
    protected static final String COMMAND_OUTPUT = "out";
    /**
     * Per-stanza tablespace directory, passed to both pgBackRest restore requests.
     */
    protected static final String TABLESPACES_DIR = "tablespaces";
    /**
     * Marker created by prepareTempDirectory; a non-empty temp directory is accepted only when it
     * holds this file.
     */
    protected static final String LOCK_FILENAME = ".adbmlock";

    private static final String TABLE_KEY = "table";
    private static final String RESULT_KEY = "result";
    /**
     * Value that awaitSegmentReady returns for a ready instance; it is stored on the StanzaResult.
     */
    public static final String SUCCESS = "Success";

    /**
     * Message stored on a stanza whose pipeline fails with OpenCircuitException from the readiness
     * breaker.
     */
    protected static final String AWAIT_SEGMENT_READY_TIMEOUT_EXPIRED =
        "Await segment ready timeout expired but postgres still haven't been recovered";

    private final TableProperties tableProperties;
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final BashCommandExecutor bashCommandExecutor;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    private final ObjectMapper objectMapper;
    /**
     * Shared by every pipeline running in parallel, so failed readiness checks of one segment
     * count toward the same breaker state as those of the others; fetchData resets it at each
     * start.
     */
    private final CircuitBreaker segmentReadyCircuitBreaker;

    public TableRestoreServiceImpl(TableProperties tableProperties,
                                   FutureExecutor futureExecutor,
                                   PgBackRestClient pgBackRestClient,
                                   BashCommandExecutor bashCommandExecutor,
                                   CircuitBreakerFactory circuitBreakerFactory,
                                   PgBackRestConfigurationService pgBackRestConfigurationService,
                                   ObjectMapper objectMapper) {

        this.tableProperties = tableProperties;
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.bashCommandExecutor = bashCommandExecutor;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.objectMapper = objectMapper;
        this.segmentReadyCircuitBreaker =
            circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    /**
     * Returns a successful response only when neither the setup steps nor any stanza pipeline
     * failed. One result object flows through every step, and the ports are stored on it first
     * because restoreTables reads them from there. A setup failure skips the later steps, is
     * recorded on the result, and is reported against every requested segment id. Stanza failures
     * never fail this chain; they sit in stanzaResults and are found by hasException.
     */
    @Override
    public Future<AdbmGrpcResponse> fetchData(FetchDataForRestoreRequest request) {
        // Clears any open or failing state left by an earlier run, so this run's readiness checks
        // are executed rather than rejected at once.
        segmentReadyCircuitBreaker.reset();
        // Held outside the chain so that the failure handlers can reach it; it is the same object
        // that every compose step passes on.
        FetchDataForRestoreResult res = new FetchDataForRestoreResult(request.getHeaders().getSegmentIdsList());
        return Future.succeededFuture(res)
            .compose(result ->
                getStanzaPorts(request)
                    .onSuccess(result::setStanzaPorts)
                    .map(stanzaPorts -> {
                        // Throwing here fails the future, so the temp directory is left untouched
                        // when any stanza lacks a port.
                        validateStanzaPorts(request, stanzaPorts);
                        return result;
                    })
            )
            .compose(result ->
                prepareTempDirectory(request.getDirectory())
                    .map(ignored -> result)
            )
            .compose(result -> restoreTables(request, result)
                .map(ignored -> result)
            )
            .onFailure(ex -> {
                // Records the setup failure. The map below is skipped for a failed future, and
                // otherwise then builds the failure response from this recorded exception.
                log.error("Failed to fetch data for restore: {}", ex.getMessage());
                res.setException(ex);
            })
            .map(result -> {
                // Setup succeeded, but a stanza pipeline may still have failed, so the combined
                // errors decide the outcome. The JSON body carries all stage outputs in either
                // case.
                if (result.hasException()) {
                    return AdbmGrpcResponse.newBuilder()
                        .setHeaders(request.getHeaders())
                        .setSuccess(false)
                        .addAllError(result.getErrors())
                        .setJsonBody(Json.encode(result))
                        .build();
                }
                // Reached only when no error was recorded anywhere. A failed chain goes to the
                // otherwise branch after this; its getErrors call then yields one error per
                // requested segment id, each carrying the setup message.
                return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), Json.encode(result), Collections.emptyList());
            })
            .otherwise(ex -> AdbmGrpcResponse.newBuilder()
                .setHeaders(request.getHeaders())
                .setSuccess(false)
                .addAllError(res.getErrors())
                .setJsonBody(Json.encode(res)).build()
            );
    }

    /**
     * Collects each stanza named in the segment backups that has no entry in the port map.
     * Example: backups for stanzas s0 and s1 with ports {s0=6000} fail with the list [s1].
     */
    private static void validateStanzaPorts(FetchDataForRestoreRequest request, Map<String, Integer> stanzaPorts) {
        List<String> noMappedPortStanzaNames = request.getSegmentBackupNamesList().stream()
            .map(SegmentBackupInfo::getStanza)
            .map(Stanza::getName)
            .filter(stanzaName -> !stanzaPorts.containsKey(stanzaName))
            .collect(Collectors.toList());
        if (!noMappedPortStanzaNames.isEmpty()) {
            String errMsg = "No port mapping was found for stanza(s) ";
            log.error(errMsg + "{}", noMappedPortStanzaNames);
            throw new IllegalArgumentException(errMsg + noMappedPortStanzaNames);
        }
    }

    /**
     * Loads restored tables into request.getDatabase() from
     * <directory>/<stanza>/<database>/ddl/<name>.sql as written by dumpDDL. Only the main table's
     * file is checked for existence, and its absence throws directly instead of returning a failed
     * future. The DDL and data commands are built only from the dependant tables list, each
     * command ending with ';'. They run as two bash calls, DDL first and then data.
     */
    @Override
    public Future<AdbmGrpcResponse> restoreTable(RestoreTableRequest request) {
        // Made absolute so the paths placed in the generated shell commands do not depend on the
        // agent's working directory.
        Path root = Paths.get(request.getDirectory()).toAbsolutePath();
        Stanza stanza = request.getStanza();
        Path mainDdlFile = root
            .resolve(stanza.getName() + "/" + request.getDatabase() + "/" + DDL_DIR + "/" + request.getTableName() + ".sql")
            .toAbsolutePath();
        // Checked before any command runs, so a missing main DDL file stops the call before the
        // database is touched.
        if (!Files.exists(mainDdlFile)) {
            log.error("File {} should be present", mainDdlFile);
            throw new IllegalStateException("Couldn't find data file " + mainDdlFile + " for table " + request.getTableName()
                + ". Probably you have intersecting table names after adding suffix.");
        }
        StringBuilder ddlCommand = new StringBuilder();
        // Each dependant table adds a LOAD_DDL command with its own file path, and all of them
        // form one script.
        request.getDependantTablesList().forEach(table -> {
            Path ddlFile = root
                .resolve(stanza.getName() + "/" + request.getDatabase() + "/" + DDL_DIR + "/" + table + ".sql")
                .toAbsolutePath();
            ddlCommand.append(String.format(AgentCommands.LOAD_DDL, request.getDatabase(), ddlFile)).append(";");
        });
        log.info("Loading table DDL with command {}", ddlCommand);

        StringBuilder command = new StringBuilder();
        // LOAD_TABLE_DATA receives, in order, the database, the table, the temp root, the stanza
        // prefix, the timeline id, and then the database and table again.
        request.getDependantTablesList().forEach(table -> {
            command.append(String.format(AgentCommands.LOAD_TABLE_DATA,
                request.getDatabase(), table, root, stanza.getPrefix(), request.getHeaders().getTimelineId(), request.getDatabase(), table)).append(";");
        });
        log.info("Loading table data with command {}", command);

        // The executor's success alone is not taken as proof; output containing ERROR also fails
        // the step. A failed DDL step ends the future failed and never reaches the drop below.
        return bashCommandExecutor.execute(ddlCommand.toString())
            .onFailure(createEx -> log.error("Couldn't create table {}", request.getTableName(), createEx))
            .map(result -> {
                if (result.contains(ERROR_LOG)) {
                    throw new IllegalStateException("Couldn't create table "  + request.getTableName());
                } else { return result; }
            })
            .compose(result -> bashCommandExecutor.execute("set -e; " + command)
                .compose(loadResult -> Future.succeededFuture(
                    HandleResponseUtil.buildSuccessGrpcResponse(
                        request.getHeaders(),
                        Json.encode(Map.of(TABLE_KEY, request.getTableName())),
                        List.of(ddlCommand.toString(), command.toString())))
                , ex -> {
                    // Runs only when the data load fails; the 'set -e' prefix made that script
                    // stop at its first failing command. The main table is dropped, and a response
                    // with success false is returned, listing the DDL and drop commands. The
                    // future itself fails only if the drop fails, which the final handler logs.
                    String deleteCommand = String.format(AgentCommands.DROP_TABLE, request.getDatabase(), request.getTableName());
                    return bashCommandExecutor.execute(deleteCommand)
                        .map(deleteResult -> AdbmGrpcResponse.newBuilder()
                            .setHeaders(request.getHeaders())
                            .setSuccess(false)
                            .addAllError(HandleResponseUtil.getErrors(ex, request.getHeaders().getSegmentIdsList()))
                            .setJsonBody(Json.encode(Map.of(TABLE_KEY, request.getTableName())))
                            .addAllCommands(HandleResponseUtil.getCommands(List.of(ddlCommand.toString(), deleteCommand), -1))
                            .build()
                        )
                        .onFailure(deleteEx -> log.error("Couldn't delete table {}", request.getTableName(), deleteEx));
                })
            ).onFailure(loadEx -> log.error("Couldn't load table {}", request.getTableName(), loadEx));
    }

    /**
     * With skipDelete set, nothing is removed and the requested path is echoed back. Otherwise the
     * directory's contents are removed, the directory itself is kept, and its absolute path is
     * returned; a missing directory is not an error.
     */
    @Override
    public Future<AdbmGrpcResponse> cleanupTempData(CleanupTempDataRequest request) {
        if (tableProperties.isSkipDelete()) {
            return Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), Json.encode(Map.of(RESULT_KEY, request.getDirectory()))));
        } else {
            return cleanTempDirectory(request.getDirectory())
                .map(result -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), Json.encode(Map.of(RESULT_KEY, result))));
        }
    }

    /**
     * Reads the temp pgBackRest config for this timeline and backup config, and maps each INI
     * section whose name starts with the first backup's stanza prefix to its pg1-port value.
     * Example: prefix "seg" with sections global, seg0 and seg1 gives {seg0=port, seg1=port}. An
     * empty backup list, a file with no sections, or an unreadable file raise
     * IllegalArgumentException. Sections that exist but do not match give an empty map, which
     * validateStanzaPorts then rejects.
     */
    private Future<Map<String, Integer>> getStanzaPorts(FetchDataForRestoreRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            File tempConfigFile = pgBackRestConfigurationService.getConfigFilePath(request.getHeaders().getTimelineId(),
                request.getBackupConfigParam().getBackupConfigId(), true).toFile();
            try {
                HierarchicalINIConfiguration iniConfiguration = new HierarchicalINIConfiguration(tempConfigFile);
                // Every stanza is taken to share the first backup's prefix; a stanza with another
                // prefix gets no port and fails validateStanzaPorts.
                String stanzaPrefix = request.getSegmentBackupNamesList().stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Segment backup list is empty."))
                    .getStanza()
                    .getPrefix();
                Set<String> sections = iniConfiguration.getSections();
                if (sections.isEmpty()) {
                    throw new IllegalArgumentException("Couldn't find valid port data in temp pgbackrest config file at path " + tempConfigFile.getAbsolutePath());
                } else {
                    return sections.stream()
                        .filter(section -> section.startsWith(stanzaPrefix))
                        .collect(Collectors.toMap(section -> section, section -> iniConfiguration.getSection(section).getInt("pg1-port")));
                }
            } catch (ConfigurationException e) {
                throw new IllegalArgumentException("Couldn't read temp pgbackrest config file at path " +
                    tempConfigFile.getAbsolutePath() + " cause: " + e.getMessage(), e);
            }

        });
    }

    /**
     * Accepts a missing directory, an empty one, or one holding the lock file from an earlier
     * preparation; any other non-empty directory is refused, so unrelated files are not wiped. It
     * then clears the contents, recreates the path and writes a new lock file, in that order, so
     * the lock removed by the cleaning exists again. The exceptions raised here surface as a
     * failed future because fetchData calls this inside compose.
     */
    private Future<String> prepareTempDirectory(String tmpDirectory) {
        Path root = Paths.get(tmpDirectory);
        try {
            Path lockFile = root.resolve(LOCK_FILENAME);
            if (Files.exists(root) && !FileUtils.isEmptyDirectory(root.toFile()) && !Files.exists(lockFile)) {
                throw new IllegalArgumentException("Temp directory " + tmpDirectory + " must be empty.");
            }
            return cleanTempDirectory(tmpDirectory)
                .compose(result -> futureExecutor.tryExecuteBlocking(() -> {
                    // createDirectories recreates the root when it did not exist, since the
                    // cleaning step leaves a missing directory missing.
                    Files.createDirectories(root);
                    Files.createFile(lockFile);
                    return result;
                }));
        } catch (IOException e) {
            throw new RuntimeException("Failed to prepare temp directory " + tmpDirectory + " " + e.getMessage(), e);
        }
    }

    /**
     * Builds the target by appending each inner directory after removing one leading '/', so each
     * resolves relative to the root. Example: ("/tmp/r", "seg0", "data") clears /tmp/r/seg0/data.
     * Only the contents are deleted, a missing target is skipped, and the absolute path is
     * returned in either case.
     */
    private Future<String> cleanTempDirectory(String tmpDirectory, String... innerDirectories) {
        Path root = Paths.get(tmpDirectory);
        if (innerDirectories != null) {
            for (String innerDirectory : innerDirectories) {
                root = root.resolve(StringUtils.removeStart(innerDirectory, "/"));
            }
        }
        File file = root.toFile();
        log.info("Removing directory {}",root.toAbsolutePath());
        return futureExecutor.tryExecuteBlocking(() -> {
            if (file.exists()) {
                FileUtils.cleanDirectory(file);
            }
        })
        .map(vd -> file.getAbsolutePath());
    }

    /**
     * Splits the segment backups into batches of processCount by ceiling division. Each batch
     * starts only after the previous one completes, while the pipelines within a batch run
     * together. Example: 5 backups with processCount 2 give 5/2 + 1 = 3 batches, [0,1], [2,3] and
     * [4]. A processCount of zero throws ArithmeticException, which fetchData receives as a
     * failure. Each pipeline recovers to its StanzaResult, so a failing stanza does not stop later
     * batches.
     */
    private Future<FetchDataForRestoreResult> restoreTables(FetchDataForRestoreRequest request,
                                                            FetchDataForRestoreResult result) {
        int processCount = request.getProcessCount();
        int batchCount = request.getSegmentBackupNamesCount() / processCount +
            ((request.getSegmentBackupNamesCount() % processCount) > 0 ? 1 : 0);

        Future<FetchDataForRestoreResult> lastFuture = Future.succeededFuture(result);
        for (int i = 0; i < batchCount; i++) {
            int batchIteration = i;
            lastFuture = lastFuture.compose(ignored ->
                startInParallel(request, result, batchIteration, processCount)
            );
        }
        return lastFuture;
    }

    /**
     * Writes an empty JSON list to <directory>/<stanza>/recovery_filter.json, creating the stanza
     * directory when it is missing, and returns the file's absolute path. The first restore in
     * startInParallel receives this path, and createTablesRestoreConfiguration later fills the
     * same file for the second restore.
     */
    private Future<String> createSystemTablesRestoreConfiguration(String configDirectory, SegmentBackupInfo info) {
        return futureExecutor.tryExecuteBlocking(() -> {
            Path root = Paths.get(configDirectory);
            Stanza stanza = info.getStanza();
            Path path = root.resolve(stanza.getName())
                .resolve(RECOVERY_FILTER_FILE_NAME);
            if (Files.notExists(path.getParent())) {
                try {
                    Files.createDirectories(path.getParent());
                } catch (IOException e) {
                    throw new RuntimeException("Couldn't create path " + path.getParent().toAbsolutePath(), e);
                }
            }
            writeEmptyTableList(path);
            return path.toAbsolutePath().toString();
        });
    }

    private static void writeEmptyTableList(Path path) throws IOException {
        Files.writeString(
            path,
            "[]",
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE
        );
    }

    /**
     * Runs one pipeline for each backup in this batch and waits for all of them. Each pipeline
     * stores every stage's output on its StanzaResult, and a failing stage skips the rest. The
     * failure is then stored on the StanzaResult, the stanza's data folder is cleared without
     * being awaited, and otherwise turns the failure back into that StanzaResult. Every stanza,
     * failed or not, is added to result.
     */
    private Future<FetchDataForRestoreResult> startInParallel(FetchDataForRestoreRequest request,
                                                              FetchDataForRestoreResult result,
                                                              int batchIteration,
                                                              int processCount) {
        // Example: batchIteration 1 with processCount 2 skips two backups and takes the next two,
        // at indexes 2 and 3; the last batch may be shorter.
        List<Future> futures = request.getSegmentBackupNamesList().stream()
            .skip((long) batchIteration * processCount)
            .limit(processCount)
            .map(segmentBackupInfo -> {
                Path root = Paths.get(request.getDirectory());
                Stanza stanza = segmentBackupInfo.getStanza();
                Path path = root.resolve(stanza.getName() + "/" + TABLESPACES_DIR);
                // Created before the chain so that the failure handlers at its end can record into
                // it even when no stage succeeded.
                StanzaResult stanzaRes = new StanzaResult(stanza.getSegmentId(), path.toAbsolutePath().toString());
                int postgresTimeLineId = segmentBackupInfo.getPostgresTimelineId();
                return Future.succeededFuture(stanzaRes)
                    .compose(stanzaResult -> {
                        // First pass: an empty recovery filter is written so that the first
                        // restore request has a filter file to point at.
                        return createSystemTablesRestoreConfiguration(request.getDirectory(), segmentBackupInfo)
                            .onSuccess(stanzaResult::setSystemTableConfigurationResult)
                            .map(r -> stanzaResult);

                    })
                    .compose(stanzaResult -> {
                        // First restore request. It differs from the second only in the filter
                        // file: here the empty list, there the OID query output. The boolean after
                        // processCount is true only for the stanza role "m".
                        StartRestoreRequest requestDto = new StartRestoreRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            getPgBackRestBackupConfig(request),
                            new StanzaParam(segmentBackupInfo.getStanza().getName(), segmentBackupInfo.getStanza().getSegmentId()),
                            segmentBackupInfo.getBackupName(),
                            request.getRestorePointName(),
                            postgresTimeLineId,
                            Set.of(request.getSourceDatabase()),
                            null,
                            false,
                            true,
                            request.getProcessCount(),
                            "m".equals(segmentBackupInfo.getStanza().getRole()),
                            false,
                            false,
                            stanzaResult.getSystemTableConfigurationResult(),
                            stanzaResult.getTablespaceDirectory());
                        // A response that reports any status other than OK is stored on the
                        // StanzaResult first and then turned into a failure of the pipeline.
                        return startPgBackrest(requestDto)
                            .onSuccess(stanzaResult::setSystemTablesPgbackrestResult)
                            .map(startRestoreResponse -> {
                                if (startRestoreResponse.getStatus() != PgBackRestExecutorStatus.OK) {
                                    throw HandleResponseUtil.getSegmentsException(List.of(startRestoreResponse));
                                }
                                return stanzaResult;
                            });
                    })
                    .compose(stanzaResult -> {
                        // The stanza's port comes from the map built in fetchData;
                        // validateStanzaPorts has already ensured that it is present.
                        return startSegment(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                            .onSuccess(stanzaResult::setSystemTablesStartSegmentResult)
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                        // Waits until the restored instance is ready, because the OID query in the
                        // next step runs against it.
                        return awaitSegmentReady(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                            .onSuccess(stanzaResult::setSystemTablesAwaitSegmentResult)
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                        // The instance is running at this point, so on failure it is stopped
                        // before the original error is passed on; transform ignores the outcome of
                        // the stop.
                        return createTablesRestoreConfiguration(request, segmentBackupInfo, result.getStanzaPorts())
                            .onSuccess(stanzaResult::setActualTableConfigurationResult)
                            .recover(ex -> stopSegment(request.getDirectory(), segmentBackupInfo).transform(stop -> Future.failedFuture(ex)))
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                        // Stops the instance before pgBackRest restores into the same data
                        // directory a second time.
                        return stopSegment(request.getDirectory(), segmentBackupInfo)
                            .onSuccess(stanzaResult::setSystemTablesStopSegmentResult)
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                        // Second restore, now pointed at the filter file written by the OID query.
                        StartRestoreRequest requestDto = new StartRestoreRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            getPgBackRestBackupConfig(request),
                            new StanzaParam(segmentBackupInfo.getStanza().getName(), segmentBackupInfo.getStanza().getSegmentId()),
                            segmentBackupInfo.getBackupName(),
                            request.getRestorePointName(),
                            postgresTimeLineId,
                            Set.of(request.getSourceDatabase()),
                            null,
                            false,
                            true,
                            request.getProcessCount(),
                            "m".equals(segmentBackupInfo.getStanza().getRole()),
                            false,
                            false,
                            stanzaResult.getActualTableConfigurationResult(),
                            stanzaResult.getTablespaceDirectory());
                        // The same status check as in the first pass; the response is kept under
                        // the actual* fields.
                        return startPgBackrest(requestDto)
                            .onSuccess(stanzaResult::setActualTablesPgbackrestResult)
                            .map(startRestoreResponse -> {
                                if (startRestoreResponse.getStatus() != PgBackRestExecutorStatus.OK) {
                                    throw HandleResponseUtil.getSegmentsException(List.of(startRestoreResponse));
                                }
                                return stanzaResult;
                            });
                    })
                    .compose(stanzaResult -> {
                        // Starts the instance again on the same port, now on the data from the
                        // second restore.
                        return startSegment(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                            .onSuccess(stanzaResult::setActualTablesStartSegmentResult)
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                        return awaitSegmentReady(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                            .onSuccess(stanzaResult::setActualTablesAwaitSegmentResult)
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                        // The export runs while the instance is up. On failure the instance is
                        // stopped first and the export error is kept, as in the OID step.
                        return exportTable(request, result, segmentBackupInfo, stanzaResult)
                            .recover(ex -> stopSegment(request.getDirectory(), segmentBackupInfo).transform(stop -> Future.failedFuture(ex)))
                            .map(r -> stanzaResult);
                    })
                    .compose(stanzaResult -> {
                            // Stop on the success path; its output is recorded on the
                            // StanzaResult.
                            return stopSegment(request.getDirectory(), segmentBackupInfo)
                                .onSuccess(stanzaResult::setActualTablesStopSegmentResult)
                                .map(r -> stanzaResult);
                    })
                    // drop data folder
                    .compose(stanzaResult -> {
                        // Clears only the stanza's data directory. The files written under
                        // <directory>/<stanza>/<database> stay for restoreTable.
                        return cleanTempDirectory(request.getDirectory(), segmentBackupInfo.getStanza().getName(), DATA_DIR)
                            .map(deleteResult -> stanzaResult);
                    })
                    .onFailure(th -> {
                        // An open breaker rejects the check without running it, so its exception
                        // is replaced with the readiness timeout message.
                        if (th instanceof OpenCircuitException) {
                            stanzaRes.setException(new IllegalStateException(AWAIT_SEGMENT_READY_TIMEOUT_EXPIRED));
                        } else {
                            stanzaRes.setException(th);
                        }
                    })
                    .onFailure(ex ->
                        cleanTempDirectory(request.getDirectory(), segmentBackupInfo.getStanza().getName(), DATA_DIR)
                            .onComplete(asyncResult ->
                                log.info("Cleaning stanza data dir on failure completed with {}", asyncResult.succeeded()))
                    )
                    .otherwise(stanzaRes);
            }).collect(Collectors.toList());
        // join waits for every pipeline rather than stopping at the first failure. Each pipeline
        // ends in otherwise, so a stanza failure does not fail the join, and this map collects one
        // StanzaResult per pipeline.
        return CompositeFuture.join(futures)
            .map(compositeFuture -> {
                compositeFuture.<StanzaResult>list().stream()
                    .filter(Objects::nonNull)
                    .forEach(result::addStanzaResult
                    );
                return result;
            });
    }

    /**
     * The master is recognised by segment id -1 with role "p". It dumps the DDL and the tables
     * list and stores the parsed list on the shared result; every other segment copies its table
     * data to files. A failure reading the tables list is recorded on the StanzaResult, but the
     * step still succeeds with the DDL output, so the pipeline continues and that error surfaces
     * only through hasException.
     */
    private Future<String> exportTable(FetchDataForRestoreRequest request,
                                       FetchDataForRestoreResult result,
                                       SegmentBackupInfo segmentBackupInfo,
                                       StanzaResult stanzaResult) {
        boolean isMasterSegment = segmentBackupInfo.getStanza().getSegmentId() == -1 && segmentBackupInfo.getStanza().getRole().equals("p");
        if (isMasterSegment) {
            return dumpDDL(request, segmentBackupInfo, result.getStanzaPorts())
                .onSuccess(stanzaResult::setExportDataResult)
                .compose(ddlResult -> readTablesFile(request, segmentBackupInfo)
                    .onSuccess(result::setTables)
                    .onFailure(stanzaResult::setException)
                    .transform(read -> Future.succeededFuture(ddlResult))
                );
        } else {
            return copyDataToFile(request, segmentBackupInfo, result.getStanzaPorts())
                .onSuccess(stanzaResult::setExportDataResult);
        }
    }

    /**
     * Built anew for each restore request from the request's timeline id, backup config id and
     * repo hash.
     */
    private PgBackRestConfig getPgBackRestBackupConfig(FetchDataForRestoreRequest request) {
        return new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
            request.getBackupConfigParam().getBackupConfigId(),
            request.getBackupConfigParam().getRepoHash(),
            true);
    }

    /**
     * Starts a temporary postgres on <directory>/<stanza>/data with the stanza's port. It returns
     * the executor's JsonObject, whose COMMAND_OUTPUT field is checked below.
     */
    private Future<JsonObject> startSegment(String tmpDirectory, SegmentBackupInfo info, Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(tmpDirectory);
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName() + "/" + DATA_DIR);
        String command = String.format(AgentCommands.START_TEMP_SEGMENT_COMMAND_TEMPLATE,
            stanzaPorts.get(stanza.getName()),
            path.toAbsolutePath());
        log.info("Starting segment {} with command {}", stanza.getSegmentId(), command);
        return bashCommandExecutor.execute(CommandRequest.newBuilder()
            .addCommand(command)
            .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder()
                .addCodes(AgentCommands.PG_CTL_START_IGNORED_EXIT_CODE)
                .build())
            .build()
        ).map(result -> {
            // exit code 1 is ignored, so a failed start is detected by FATAL in the output
            if (result.getString(COMMAND_OUTPUT).contains(FATAL_LOG)) {
                throw new IllegalStateException("Failed to start postgres instance " + path.toAbsolutePath() + " on port " + stanzaPorts.get(stanza.getName()) + ":\n" + result);
            } else {
                return result;
            }
        });
    }

    /**
     * Each breaker attempt runs two checks: first that postmaster.pid exists in the data
     * directory, then the readiness command for the port. A ready instance completes the attempt
     * with SUCCESS. An instance that is not ready fails the attempt, which the breaker counts and
     * may retry under its configuration. The final compose unwraps the AwaitSegmentResult: a
     * carried exception becomes a failed future, and otherwise the result string is returned.
     */
    private Future<String> awaitSegmentReady(String tmpDirectory, SegmentBackupInfo segmentBackupInfo, Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(tmpDirectory);
        Stanza stanza = segmentBackupInfo.getStanza();
        Integer stanzaPort = stanzaPorts.get(stanza.getName());
        Path path = root.resolve(stanza.getName() + "/" + DATA_DIR);

        // The shell prints the test's exit status, so the output "0" means the pid file exists.
        String checkPostmasterAlive = String.format("test -f %s/postmaster.pid; echo $?",
                path.toAbsolutePath());
        String checkSegmentReadyCommand = String.format(AgentCommands.LOCAL_PG_IS_READY_COMMAND_TEMPLATE,
                stanzaPort);
        // a dead postmaster completes the promise with an exception so the breaker stops retrying
        return segmentReadyCircuitBreaker.<AwaitSegmentResult>execute(promise ->
            bashCommandExecutor.execute(checkPostmasterAlive)
                .compose(aliveResult -> {
                    // Example: the output "1" from a missing pid file logs POSTGRES_DEAD with the
                    // port and the data path.
                    if (!SUCCESS_RESULT.equals(aliveResult)) {
                        log.warn(String.format(POSTGRES_DEAD, stanzaPort, path));
                        CommandExecutorException execException =
                            new CommandExecutorException(ERROR_CODE, String.format(POSTGRES_DEAD, stanzaPort, path));
                        promise.complete(AwaitSegmentResult.builder()
                                .exception(execException)
                                .build());
                        // Thrown after completing the promise, so the rest of this attempt's
                        // chain, including the readiness command, is skipped.
                        throw execException;
                    }
                    return bashCommandExecutor.execute(checkSegmentReadyCommand);
                })
                .map(result -> {
                    // The readiness output must equal "0" exactly; any other output throws, so the
                    // breaker records a failed attempt.
                    if (SUCCESS_RESULT.equals(result)) {
                        log.info(String.format(SUCCESS_MESSAGE, stanzaPort, result));
                        return AwaitSegmentResult.builder().result(SUCCESS).build();
                    }
                    log.debug(String.format(FAIL_MESSAGE, stanzaPort, result));
                    throw new CommandExecutorException(ERROR_CODE, String.format(FAIL_MESSAGE, stanzaPort, result));
                })
                .onComplete(promise)
        ).compose(asr -> {
            if (asr.getException() != null) {
                return Future.failedFuture(asr.getException());
            } else {
                return Future.succeededFuture(asr.getResult());
            }
        });
    }

    /**
     * Stops the postgres running on <directory>/<stanza>/data. The executor ignores the pg_ctl
     * stop exit code listed in AgentCommands, and unlike in startSegment the output is not
     * inspected.
     */
    private Future<JsonObject> stopSegment(String tmpDirectory, SegmentBackupInfo info) {
        Path root = Paths.get(tmpDirectory);
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName() + "/" + DATA_DIR);
        String command = String.format(AgentCommands.STOP_SEGMENT_COMMAND_TEMPLATE,
            path.toAbsolutePath());
        return bashCommandExecutor.execute(CommandRequest.newBuilder()
            .addCommand(command)
            .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder()
                .addCodes(AgentCommands.PG_CTL_STOP_IGNORED_EXIT_CODE)
                .build())
            .build()
        );
    }

    /**
     * Wraps the pgBackRest client's restore call in futureExecutor so that its response becomes a
     * future; checking the status is left to the callers.
     */
    private Future<StartRestoreResponse> startPgBackrest(final StartRestoreRequest requestDto) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.restore(requestDto));
    }

    /**
     * Runs the table OID query against the running instance with the port, the source database,
     * the recovery filter path and the table condition, then reads that file back. The path is
     * returned only when the first parsed entry lists at least one table. Otherwise nothing
     * matched the filter and the step fails, which stops the pipeline before the second restore.
     */
    private Future<String> createTablesRestoreConfiguration(FetchDataForRestoreRequest request,
                                                            SegmentBackupInfo info,
                                                            Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(request.getDirectory());
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName())
            .resolve(RECOVERY_FILTER_FILE_NAME);
        String condition = getTableLikeCondition(request);
        String command = String.format(AgentCommands.getCommand(AgentCommands.GET_TABLE_OIDS_KEY), stanzaPorts.get(stanza.getName()),
            request.getSourceDatabase(),
            path.toAbsolutePath(),
            condition);
        log.debug("Trying to obtain table metadata for stanza {} with command {}", stanza.getName(), command);
        return bashCommandExecutor.execute(command)
            .map(result -> {
                log.info("Successfully obtained table metadata list for stanza {} and saved to {}", stanza.getName(), path.toAbsolutePath());
                return path.toAbsolutePath().toString();
            }).compose(result -> futureExecutor.tryExecuteBlocking(() -> {
                String tableContents = Files.readString(path, StandardCharsets.UTF_8);
                List<TableFilter> tableFilters = objectMapper.readValue(tableContents,
                    new TypeReference<List<TableFilter>>() {});
                // Only the first entry is inspected; a JSON null or an empty list also counts as
                // no match.
                if (tableFilters == null || tableFilters.isEmpty() || tableFilters.get(0).getTables() == null
                    || tableFilters.get(0).getTables().isEmpty()) {
                    throw new IllegalArgumentException("No tables were found by provided filter "
                        + request.getTablesList());
                }
                return result;
            }));
    }

    /**
     * Turns each requested name into an ilike clause, joined with OR. A name containing '/' is
     * schema/table, and any other name uses the schema public. Single quotes are removed, and '*'
     * becomes the '%' wildcard, but only in the table part. Example: ["sales/ord*", "users"] gives
     * "(pgn.nspname ilike 'sales' and pgc.relname ilike 'ord%') OR (pgn.nspname ilike 'public' and
     * pgc.relname ilike 'users')". Parts after a second '/' are dropped, and an empty list gives
     * an empty string.
     */
    private static String getTableLikeCondition(FetchDataForRestoreRequest request) {
        return request.getTablesList().stream()
            .map(table -> {
                if (table.contains("/")) {
                    String[] parts = table.split("/");
                    return String.format("(pgn.nspname ilike '%s' and pgc.relname ilike '%s')", parts[0].replace("'", ""),
                        parts[1].replace("'", "").replace('*', '%'));
                } else {
                    return String.format("(pgn.nspname ilike 'public' and pgc.relname ilike '%s')", table.replace("'", "").replace('*', '%'));
                }
            })
            .collect(Collectors.joining(" OR "));
    }

    /**
     * Creates <directory>/<stanza>/<target database>/ddl and runs the DDL copy command. The
     * command receives the port, the source database, the suffix and the table condition twice,
     * first for the tables list file and then for the dump into the ddl directory. It also
     * receives "true" or "false" for whether a non-blank suffix is set. createDirectory fails if
     * ddl already exists, and that failure is raised as RuntimeException.
     */
    private Future<String> dumpDDL(FetchDataForRestoreRequest request,
                                   SegmentBackupInfo info,
                                   Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(request.getDirectory());
        Stanza stanza = info.getStanza();
        // The folder uses the target database name, while the command queries the source database.
        Path dbPath = root.resolve(stanza.getName() + "/" + getTargetDatabase(request));
        Path ddlPath = dbPath.resolve(DDL_DIR);
        try {
            Files.createDirectories(dbPath);
            Files.createDirectory(ddlPath);
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't create directory " + dbPath, ex);
        }
        Path tableFile = dbPath.resolve(TABLE_LIST_FILE_NAME).toAbsolutePath();
        String condition = getTableLikeCondition(request);
        String suffix = request.getSuffix();
        String command = String.format(AgentCommands.getCommand(AgentCommands.COPY_DDL_KEY), stanzaPorts.get(stanza.getName()),
            request.getSourceDatabase(),
            suffix, suffix, condition,
            tableFile,
            stanzaPorts.get(stanza.getName()),
            request.getSourceDatabase(),
            suffix, suffix, condition,
            StringUtils.isNotBlank(suffix) ? "true" : "false", suffix, suffix, StringUtils.isNotBlank(suffix) ? "true" : "false",
            stanzaPorts.get(stanza.getName()), request.getSourceDatabase(),
            ddlPath.toAbsolutePath(),
            ddlPath.toAbsolutePath());
        log.debug("Trying to obtain table DDL for stanza {} with command {}", stanza.getName(), command);
        return bashCommandExecutor.execute(command)
            .map(result -> {
                log.info("Successfully saved table DDL for stanza {} with result {}", stanza.getName(), result);
                return result;
            });
    }

    /**
     * Reads tables.json, written by dumpDDL under the target database directory. A missing file or
     * blank content fails the step. Otherwise the JSON is parsed as a list of maps from a key to a
     * list of names, the shape that fetchData returns as tables.
     */
    private Future<List<Map<String, List<String>>>> readTablesFile(FetchDataForRestoreRequest request, SegmentBackupInfo info) {
        Path root = Paths.get(request.getDirectory());
        Stanza stanza = info.getStanza();
        Path tableFile = root.resolve(stanza.getName() + "/" + getTargetDatabase(request))
            .resolve(TABLE_LIST_FILE_NAME).toAbsolutePath();
        return futureExecutor.tryExecuteBlocking(() -> {
            if (!Files.exists(tableFile)) {
                log.error("File {} should be present", tableFile);
                throw new IllegalStateException("File " + tableFile + " should be present.");
            }
            log.debug("Reading table file {}", tableFile);
            String tableContents = Files.readString(tableFile, StandardCharsets.UTF_8);
            if (StringUtils.isBlank(tableContents)) {
                throw new IllegalArgumentException("No tables were found by provided filter "
                    + request.getTablesList());
            }
            return objectMapper.readValue(tableContents,
                new TypeReference<List<Map<String, List<String>>>>() {});
        });
    }

    /**
     * Creates <directory>/<stanza>/<target database> and runs the COPY_DATA_TO_FILE command. The
     * command receives the port, the source database, the suffix twice, the table condition and
     * the suffix flag, then the directory and the segment id three times over. The directory path
     * is returned.
     */
    private Future<String> copyDataToFile(FetchDataForRestoreRequest request,
                                          SegmentBackupInfo info,
                                          Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(request.getDirectory());
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName() + "/" + getTargetDatabase(request))
            .toAbsolutePath();
        try {
            Files.createDirectories(path);
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't create directory " + path, ex);
        }
        String condition = getTableLikeCondition(request);
        String suffix = request.getSuffix();
        String command = String.format(AgentCommands.getCommand("COPY_DATA_TO_FILE"),
            stanzaPorts.get(stanza.getName()),
            request.getSourceDatabase(),
            suffix, suffix, condition, StringUtils.isNotBlank(suffix) ? "true" : "false",
            path,
            stanza.getSegmentId(),
            path,
            stanza.getSegmentId(),
            path,
            stanza.getSegmentId()
        );
        log.debug("Trying to obtain table data for stanza {} with command {}", stanza.getName(), command);
        return bashCommandExecutor.execute(command)
            .map(result -> {
                log.info("Successfully saved table data for stanza {} to {}", stanza.getName(), path);
                return path.toString();
            });
    }

    /**
     * Falls back to the source database when the target is empty or blank, so the files land under
     * the source name.
     */
    private static String getTargetDatabase(FetchDataForRestoreRequest request) {
        return StringUtils.isNotBlank(request.getTargetDatabase()) ? request.getTargetDatabase() : request.getSourceDatabase();
    }

    static class FetchDataForRestoreResult {
        /**
         * Requested segment ids; a setup failure is reported once for each of them.
         */
        private List<Integer> segmentIds;
        @JsonIgnore
        private Throwable exception;
        private Map<String, Integer> stanzaPorts;
        /**
         * Set only by the master segment's export step.
         */
        private List<Map<String, List<String>>> tables;
        /**
         * Filled only after each batch's join in startInParallel, with one entry per pipeline.
         */
        private List<StanzaResult> stanzaResults = new ArrayList<>();

        public FetchDataForRestoreResult(List<Integer> segmentIds) {
            this.segmentIds = segmentIds;
        }

        private void addStanzaResult(StanzaResult stanzaResult) {
            stanzaResults.add(stanzaResult);
        }

        /**
         * True when setup failed or any stanza stored an exception; an empty stanza list with no
         * setup error counts as success.
         */
        private boolean hasException() {
            if (exception != null) {
                return true;
            }
            if (CollectionUtils.isEmpty(stanzaResults)) {
                return false;
            }
            return stanzaResults.stream()
                .anyMatch(stanzaResult -> stanzaResult.getException() != null);
        }

        /**
         * Example: segment ids [-1, 0, 1] with a setup error give three errors with the same
         * message, followed by one error per failed stanza carrying that stanza's segment id.
         */
        private List<AdbmGrpcError> getErrors() {
            List<AdbmGrpcError> errors = new ArrayList<>();
            if (exception != null) {
                segmentIds.forEach(segmentId ->
                errors.add(AdbmGrpcError.newBuilder()
                    .setSegmentId(segmentId)
                    .setMessage(exception.getMessage())
                    .build())
                );
            }
            if (stanzaResults != null) {
                stanzaResults.stream()
                    .filter(stanzaResult -> stanzaResult.getException() != null)
                    .forEach(stanzaResult ->
                        errors.add(AdbmGrpcError.newBuilder()
                            .setSegmentId(stanzaResult.getSegmentId())
                            .setMessage(stanzaResult.getException().getMessage())
                            .build()));
            }
            return errors;
        }

        public List<Integer> getSegmentIds() {
            return segmentIds;
        }

        public Throwable getException() {
            return exception;
        }

        public Map<String, Integer> getStanzaPorts() {
            return stanzaPorts;
        }

        public List<Map<String, List<String>>> getTables() {
            return tables;
        }

        public List<StanzaResult> getStanzaResults() {
            return stanzaResults;
        }

        public void setSegmentIds(final List<Integer> segmentIds) {
            this.segmentIds = segmentIds;
        }

        @JsonIgnore
        public void setException(final Throwable exception) {
            this.exception = exception;
        }

        public void setStanzaPorts(final Map<String, Integer> stanzaPorts) {
            this.stanzaPorts = stanzaPorts;
        }

        public void setTables(final List<Map<String, List<String>>> tables) {
            this.tables = tables;
        }

        public void setStanzaResults(final List<StanzaResult> stanzaResults) {
            this.stanzaResults = stanzaResults;
        }

        public FetchDataForRestoreResult() {
        }
    }

    /**
     * Outputs of one stanza pipeline in stage order. The system* fields belong to the first
     * restore, with the empty filter, and the actual* fields to the second, with the table filter.
     * Fields stay null from the failed stage onward; exception holds that failure and is kept out
     * of the JSON.
     */
    static class StanzaResult {
        private int segmentId;
        /**
         * Absolute <directory>/<stanza>/tablespaces path, passed to both restore requests.
         */
        private String tablespaceDirectory;
        @JsonIgnore
        private Throwable exception;
        private String systemTableConfigurationResult;
        private StartRestoreResponse systemTablesPgbackrestResult;
        private JsonObject systemTablesStartSegmentResult;
        private String systemTablesAwaitSegmentResult;
        private JsonObject systemTablesStopSegmentResult;
        private String actualTableConfigurationResult;
        private StartRestoreResponse actualTablesPgbackrestResult;
        private JsonObject actualTablesStartSegmentResult;
        private String actualTablesAwaitSegmentResult;
        private JsonObject actualTablesStopSegmentResult;
        private String exportDataResult;

        public StanzaResult(int segmentId, String tablespaceDirectory) {
            this.segmentId = segmentId;
            this.tablespaceDirectory = tablespaceDirectory;
        }

        public int getSegmentId() {
            return segmentId;
        }

        public String getTablespaceDirectory() {
            return tablespaceDirectory;
        }

        public Throwable getException() {
            return exception;
        }

        public String getSystemTableConfigurationResult() {
            return systemTableConfigurationResult;
        }

        public StartRestoreResponse getSystemTablesPgbackrestResult() {
            return systemTablesPgbackrestResult;
        }

        public JsonObject getSystemTablesStartSegmentResult() {
            return systemTablesStartSegmentResult;
        }

        public String getSystemTablesAwaitSegmentResult() {
            return systemTablesAwaitSegmentResult;
        }

        public JsonObject getSystemTablesStopSegmentResult() {
            return systemTablesStopSegmentResult;
        }

        public String getActualTableConfigurationResult() {
            return actualTableConfigurationResult;
        }

        public StartRestoreResponse getActualTablesPgbackrestResult() {
            return actualTablesPgbackrestResult;
        }

        public JsonObject getActualTablesStartSegmentResult() {
            return actualTablesStartSegmentResult;
        }

        public String getActualTablesAwaitSegmentResult() {
            return actualTablesAwaitSegmentResult;
        }

        public JsonObject getActualTablesStopSegmentResult() {
            return actualTablesStopSegmentResult;
        }

        public String getExportDataResult() {
            return exportDataResult;
        }

        public void setSegmentId(final int segmentId) {
            this.segmentId = segmentId;
        }

        public void setTablespaceDirectory(final String tablespaceDirectory) {
            this.tablespaceDirectory = tablespaceDirectory;
        }

        @JsonIgnore
        public void setException(final Throwable exception) {
            this.exception = exception;
        }

        public void setSystemTableConfigurationResult(final String systemTableConfigurationResult) {
            this.systemTableConfigurationResult = systemTableConfigurationResult;
        }

        public void setSystemTablesPgbackrestResult(final StartRestoreResponse systemTablesPgbackrestResult) {
            this.systemTablesPgbackrestResult = systemTablesPgbackrestResult;
        }

        public void setSystemTablesStartSegmentResult(final JsonObject systemTablesStartSegmentResult) {
            this.systemTablesStartSegmentResult = systemTablesStartSegmentResult;
        }

        public void setSystemTablesAwaitSegmentResult(final String systemTablesAwaitSegmentResult) {
            this.systemTablesAwaitSegmentResult = systemTablesAwaitSegmentResult;
        }

        public void setSystemTablesStopSegmentResult(final JsonObject systemTablesStopSegmentResult) {
            this.systemTablesStopSegmentResult = systemTablesStopSegmentResult;
        }

        public void setActualTableConfigurationResult(final String actualTableConfigurationResult) {
            this.actualTableConfigurationResult = actualTableConfigurationResult;
        }

        public void setActualTablesPgbackrestResult(final StartRestoreResponse actualTablesPgbackrestResult) {
            this.actualTablesPgbackrestResult = actualTablesPgbackrestResult;
        }

        public void setActualTablesStartSegmentResult(final JsonObject actualTablesStartSegmentResult) {
            this.actualTablesStartSegmentResult = actualTablesStartSegmentResult;
        }

        public void setActualTablesAwaitSegmentResult(final String actualTablesAwaitSegmentResult) {
            this.actualTablesAwaitSegmentResult = actualTablesAwaitSegmentResult;
        }

        public void setActualTablesStopSegmentResult(final JsonObject actualTablesStopSegmentResult) {
            this.actualTablesStopSegmentResult = actualTablesStopSegmentResult;
        }

        public void setExportDataResult(final String exportDataResult) {
            this.exportDataResult = exportDataResult;
        }

        public StanzaResult() {
        }
    }

    /**
     * Shape of each entry in recovery_filter.json as read by createTablesRestoreConfiguration;
     * only the first entry's tables are checked, for being present and non-empty.
     */
    private static class TableFilter {
        private String dbName;
        private Integer dbOid;
        private List<Map<String, Object>> tables;

        public String getDbName() {
            return dbName;
        }

        public Integer getDbOid() {
            return dbOid;
        }

        public List<Map<String, Object>> getTables() {
            return tables;
        }
    }
}
