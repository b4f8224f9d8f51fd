/*
 * Answers a request for the ADB config files to back up by replying on the event bus itself,
 * rather than going through the base handler and the gRPC publisher. The message body is ignored;
 * the files come from AdbConfigFilesService.getFiles.
 */
package io.arenadata.adbm.agent.handlers.impl;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.AdbConfigFilesService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetAdbConfigFilesForBackupHandler implements ServiceHandler<String> {
    private final static Logger log = LoggerFactory.getLogger(GetAdbConfigFilesForBackupHandler.class);
    private final AdbConfigFilesService adbConfigFilesService;

    public GetAdbConfigFilesForBackupHandler(AdbConfigFilesService adbConfigFilesService) {
        this.adbConfigFilesService = adbConfigFilesService;
    }

    @Override
    public void handle(Message<String> emptyRequest) {
        adbConfigFilesService.getFiles()
                .onSuccess(res -> {
                    String message = ProtoUtil.protobufToJson(res);
                    log.debug("Got config files for backup: {}", message);
                    emptyRequest.reply(message);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    emptyRequest.fail(500, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_ADB_FILES_FOR_BACKUP;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
