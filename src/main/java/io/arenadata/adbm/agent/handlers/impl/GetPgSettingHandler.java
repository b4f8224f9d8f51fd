/*
 * Answers an event-bus request for a database setting. The JSON body is parsed into a
 * GetPgSettingRequest and passed to ClusterInfoService. The resulting protobuf is converted back
 * to JSON and sent with reply. If parsing fails or the returned future fails, the error is logged
 * and the message is failed with code 500.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetPgSettingRequest;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.ClusterInfoService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GetPgSettingHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(GetPgSettingHandler.class);
    private final ClusterInfoService clusterInfoService;

    @Override
    public void handle(Message<String> requestMessage) {
        try {
            // Parsing sits inside the try, so a malformed body lands in the catch below and fails
            // the message instead of escaping handle.
            GetPgSettingRequest getPgSettingRequest = ProtoUtil.jsonToProtobuf(requestMessage.body(),
                    GetPgSettingRequest.newBuilder());

            clusterInfoService.getPgSetting(getPgSettingRequest)
                    .onSuccess(result -> {
                        String message = ProtoUtil.protobufToJson(result);
                        log.debug("Got value of pgSetting of {}: {}", getPgSettingRequest.getName(), message);
                        requestMessage.reply(message);
                    })
                    .onFailure(error -> {
                        log.error("Failed to get value of pgSetting {}: {}", getPgSettingRequest.getName(),
                                error.getMessage(), error);
                        // Asynchronous failures send the error's own message. Failures thrown
                        // synchronously, in the catch below, send the root-cause message instead.
                        requestMessage.fail(500, error.getMessage());
                    });
        } catch (Exception e) {
            log.error("Failed to start request: {}", e.getMessage(), e);
            requestMessage.fail(500, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_PG_SETTING;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
