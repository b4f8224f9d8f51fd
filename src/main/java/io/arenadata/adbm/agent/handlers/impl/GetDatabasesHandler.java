/*
 * Lists databases through DatabaseService and replies to the event-bus message with the list as
 * protobuf JSON; the request body is not read. A failed future fails the message with code 500 and
 * the error's message. An exception thrown while starting the call fails it with 500 and the
 * root-cause message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.DatabaseService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetDatabasesHandler implements ServiceHandler<String> {

    private final static Logger log = LoggerFactory.getLogger(GetDatabasesHandler.class);

    private final DatabaseService databaseService;

    @Override
    public void handle(Message<String> requestMessage) {
        // The try covers only a synchronous throw from databaseService.list itself; failures of
        // the returned future are handled by onFailure.
        try {
            databaseService.list()
                    .onSuccess(res -> {
                        String message = ProtoUtil.protobufToJson(res);
                        log.debug("Got database list: {}", message);
                        requestMessage.reply(message);
                    })
                    .onFailure(error -> {
                        log.error("Failed to get database list: " + error.getMessage(), error);
                        requestMessage.fail(500, error.getMessage());
                    });
        } catch (Exception e) {
            log.error("Failed to start request: " + e.getMessage(), e);
            requestMessage.fail(500, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_DATABASES;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    public GetDatabasesHandler(final DatabaseService databaseService) {
        this.databaseService = databaseService;
    }
}
