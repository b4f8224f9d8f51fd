/*
 * Writes a stream's pgbackrest config through PgBackRestConfigurationService, then points the
 * stream symlink at it, and reports both actions as command strings. Before use, the request's
 * backup config is copied with the request's own headers swapped in. The file work runs inside
 * futureExecutor.tryExecuteBlocking.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.CreateStreamConfigFileService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Writes the config file of a stream and points the stream link at it.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CreateStreamConfigFileServiceImpl implements CreateStreamConfigFileService {

    private final FutureExecutor futureExecutor;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    @Override
    public Future<AdbmGrpcResponse> execute(CreateStreamConfigFileRequest request) {
        // Headers from the request replace any headers the embedded backup config carried, so the
        // config service sees this request's values.
        ApplyBackupConfigRequest config = request.getBackupConfig().toBuilder()
                .setHeaders(request.getHeaders())
                .build();
        return futureExecutor.tryExecuteBlocking(() -> {
            // The config file is created before the link, since the link targets it. Each returned
            // path is wrapped in its AgentCommands template to form the reported command.
            List<String> commands = List.of(
                    String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE,
                            pgBackRestConfigurationService.createStreamConfigFile(config, request.getStreamId())),
                    String.format(AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE,
                            pgBackRestConfigurationService.createLinkToStreamConfig(request.getStreamId())));
            log.info("Pgbackrest stream config file is created: {}", commands);
            // The success response lists the two commands in the order they were created.
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands);
        });
    }
}
