/*
 * Swaps in draft pgbackrest config files on a worker through the future executor, then creates the
 * config link and answers with the steps as shell-like text. The draft and final paths both come
 * from the configuration service and differ only in the draft flag. Both moves run before the link
 * is created.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.ReplaceWithDraftPgBackRestConfigFileService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Moves the draft regular and temp config files of a backup config over its config files and
 * points the link at the regular one. A missing draft fails the request.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ReplaceWithDraftPgBackRestConfigFileServiceImpl implements ReplaceWithDraftPgBackRestConfigFileService {

    private final FutureExecutor futureExecutor;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    @Override
    public Future<AdbmGrpcResponse> execute(ReplaceWithDraftBackupConfigFileRequest request) {
        int timelineId = request.getHeaders().getTimelineId();
        int backupConfigId = request.getBackupConfigId();
        return futureExecutor.tryExecuteBlocking(() -> {
            List<String> commands = new ArrayList<>();
            // The regular file is moved before the temp one, so a failure on the temp move leaves
            // the regular file already replaced.
            for (boolean isTemp : new boolean[]{false, true}) {
                Path draft = pgBackRestConfigurationService.getConfigFilePath(timelineId, backupConfigId, isTemp, true);
                Path file = pgBackRestConfigurationService.getConfigFilePath(timelineId, backupConfigId, isTemp);
                // With ATOMIC_MOVE the file is replaced in one step, so readers see either the old
                // or the new config; the move throws if the two paths cannot be moved atomically,
                // for example when they are on different file stores.
                Files.move(draft, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                // Only recorded for the response; the move itself is done by Files.move above.
                commands.add(String.format("mv %s %s", draft, file));
            }
            commands.add(String.format(AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE,
                    pgBackRestConfigurationService.createLinkToConfig(timelineId, backupConfigId)));
            log.info("Pgbackrest config files are replaced with drafts: {}", commands);
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands);
        });
    }
}
