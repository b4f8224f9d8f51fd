package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.CreatePgBackRestConfigFilesService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Writes the regular and the temp config file of a backup config, with no stanza work. Drafts are
 * written beside the files and not linked; otherwise the link is pointed at the new file.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CreatePgBackRestConfigFilesServiceImpl implements CreatePgBackRestConfigFilesService {

    private final FutureExecutor futureExecutor;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    @Override
    public Future<AdbmGrpcResponse> execute(CreateBackupConfigFilesRequest request) {
        // The config is written for the timeline and cluster of the request's own headers.
        ApplyBackupConfigRequest config = request.getBackupConfig().toBuilder()
                .setHeaders(request.getHeaders())
                .build();
        return futureExecutor.tryExecuteBlocking(() -> {
            List<String> commands = new ArrayList<>();
            commands.add(String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE,
                    pgBackRestConfigurationService.createBackupConfigFile(config, false, request.getIsDraft())));
            commands.add(String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE,
                    pgBackRestConfigurationService.createBackupConfigFile(config, true, request.getIsDraft())));
            if (!request.getIsDraft()) {
                commands.add(String.format(AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE,
                        pgBackRestConfigurationService.createLinkToConfig(request.getHeaders().getTimelineId(),
                                config.getBackupConfigParam().getBackupConfigId())));
            }
            log.info("Pgbackrest config files are created: {}", commands);
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands);
        });
    }
}
