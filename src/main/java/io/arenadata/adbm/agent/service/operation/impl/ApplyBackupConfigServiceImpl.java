/*
 * Applies a backup configuration on the agent host: it writes pgBackRest config files and a
 * symlink, then creates and checks stanzas for primary-role entries through the pgBackRest client.
 * The steps run as a chained future, so stanza creation starts only after the files exist, and
 * checking starts only after the creation responses are processed. Command strings for the file
 * steps are collected in a list shared with the final step and returned with the pgBackRest
 * commands in the success response. Any failure is logged and fails the returned future.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CheckStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CreateStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ApplyBackupConfigServiceImpl implements ApplyBackupConfigService {

    private static final Logger log = LoggerFactory.getLogger(ApplyBackupConfigServiceImpl.class);
    /**
     * Operation label placed on every create and check stanza request built here.
     */
    private static final String OPERATION = AgentOperation.APPLY_CONFIG.getName();

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    @Override
    public Future<AdbmGrpcResponse> execute(ApplyBackupConfigRequest request) {
        // Filled inside the blocking task and read only in onSuccess, which runs after that task
        // has finished, so all three entries are present by then.
        List<String> commandsOnDispatcher = new ArrayList<>();
        // The config file is written twice, the second call passing true, and each path is
        // recorded before a symlink for the timeline and backup config id is made. If any step
        // throws, the chain skips stanza work and goes to onFailure.
        return Future.future(promise -> futureExecutor.tryExecuteBlocking(() -> {
                            String configFile = pgBackRestConfigurationService.createBackupConfigFile(request);
                            commandsOnDispatcher.add(String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE, configFile));
                            String tempConfigFile = pgBackRestConfigurationService.createBackupConfigFile(request, true);
                            commandsOnDispatcher.add(String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE, tempConfigFile));
                            String symLink = pgBackRestConfigurationService.createLinkToConfig(request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId());
                            commandsOnDispatcher.add(String.format(AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE, symLink));
                        })
                        .compose(ar -> createStanza(request))
                        .compose(createStanzaResponses -> HandleResponseUtil.processResponses(createStanzaResponses,
                                PgBackRestCommandType.CREATE_STANZA.getCommand()))
                        .compose(ar -> checkStanza(request))
                        .compose(checkStanzaResponses -> HandleResponseUtil.processResponses(checkStanzaResponses,
                                PgBackRestCommandType.CHECK_STANZA.getCommand()))
                        .onSuccess(commands -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                                request.getHeaders(), commands, commandsOnDispatcher)))
                        .onFailure(error -> {
                            // Logs the message with its stack trace, then fails the outer promise
                            // with the original error so callers see the real cause.
                            log.error("ApplyBackupConfig action failed: " + error.getMessage(), error);
                            promise.fail(error);
                        })
        );
    }

    /**
     * Keeps only stanzas whose role is exactly "p" and runs one blocking createStanza per stanza.
     * CompositeFuture.join waits for every call even when some fail, and the composite fails if
     * any did. Null responses are dropped before processing.
     */
    private Future<List<CreateStanzaResponse>> createStanza(ApplyBackupConfigRequest request) {
        return CompositeFuture.join((List) request.getStanzaList().stream()
                .filter(stanza -> "p".equals(stanza.getRole()))
                .map(stanza -> {
                    // Operation id and timeline come from the request headers; backup config id
                    // and repo hash come from the config parameter.
                    CreateStanzaRequest createStanzaRequest = new CreateStanzaRequest(request.getHeaders().getOperationId(), OPERATION,
                            new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId(),
                                    request.getBackupConfigParam().getRepoHash(), false),
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()));
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.createStanza(createStanzaRequest));
                }).collect(Collectors.toList()))
                .map(futureList -> futureList.<CreateStanzaResponse>list().stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * Mirrors createStanza with the same primary-only filter and config arguments, so every stanza
     * passed to creation is then checked; null responses are likewise dropped.
     */
    private Future<List<CheckStanzaResponse>> checkStanza(ApplyBackupConfigRequest request) {
        return CompositeFuture.join((List) request.getStanzaList().stream()
                .filter(stanza -> "p".equals(stanza.getRole()))
                .map(stanza -> {
                    CheckStanzaRequest checkStanzaRequest = new CheckStanzaRequest(request.getHeaders().getOperationId(), OPERATION,
                            new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId(),
                                    request.getBackupConfigParam().getRepoHash(), false),
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()));
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.checkStanza(checkStanzaRequest));
                }).collect(Collectors.toList()))
                .map(futureList -> futureList.<CheckStanzaResponse>list().stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }
}
