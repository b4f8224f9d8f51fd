/*
 * Parses a ClusterInfoRequest from the JSON body and asks ClusterInfoService for information of
 * the requested type. It replies to the event-bus message with the result serialised as protobuf
 * JSON. Errors reach the sender as code 500 along two paths. A service failure sends that error's
 * own message. An exception thrown before the future exists, such as a parse error, sends its
 * root-cause message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ClusterInfoRequest;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.ClusterInfoService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetClusterInfoHandler implements ServiceHandler<String> {
    private final static Logger log = LoggerFactory.getLogger(GetClusterInfoHandler.class);
    private final ClusterInfoService clusterInfoService;

    public GetClusterInfoHandler(ClusterInfoService clusterInfoService) {
        this.clusterInfoService = clusterInfoService;
    }

    @Override
    public void handle(Message<String> requestMessage) {
        try {
            // Only the type field of the request is passed on to the service.
            ClusterInfoRequest clusterInfoRequest = ProtoUtil.jsonToProtobuf(requestMessage.body(), ClusterInfoRequest.newBuilder());

            clusterInfoService.getInfo(clusterInfoRequest.getType())
                    .onSuccess(res -> {
                        String message = ProtoUtil.protobufToJson(res);
                        log.debug("Got adb cluster version: {}", message);
                        requestMessage.reply(message);
                    })
                    .onFailure(error -> {
                        log.error(error.getMessage(), error);
                        // Here the top-level error message is sent, not the root cause used in the
                        // catch below.
                        requestMessage.fail(500, error.getMessage());
                    });
        } catch (Exception e) {
            log.error("Failed to start request: " + e.getMessage(), e);
            requestMessage.fail(500, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_CLUSTER_INFO;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
