/*
 * Answers a request for segment configurations directly on the event-bus message. It asks
 * AdbSegmentConfigurationService for the configuration and replies with it as protobuf JSON. On
 * failure the message is failed with code 500 and the root-cause message, so the sender gets
 * either a reply or a failure once the service future completes.
 */
package io.arenadata.adbm.agent.handlers.impl;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.AdbSegmentConfigurationService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetAdbSegmentConfigurationsHandler implements ServiceHandler<String> {
    private final static Logger log = LoggerFactory.getLogger(GetAdbSegmentConfigurationsHandler.class);
    private final AdbSegmentConfigurationService adbSegmentConfigurationService;

    public GetAdbSegmentConfigurationsHandler(AdbSegmentConfigurationService adbSegmentConfigurationService) {
        this.adbSegmentConfigurationService = adbSegmentConfigurationService;
    }

    @Override
    public void handle(Message<String> emptyRequest) {
        adbSegmentConfigurationService.getConfiguration()
                .onSuccess(res -> {
                    // The result is serialised to JSON because the event-bus message carries
                    // strings.
                    String message = ProtoUtil.protobufToJson(res);
                    log.debug("Got adb segment configurations: {}", message);
                    emptyRequest.reply(message);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    // ExceptionUtils.getRootCauseMessage reports the innermost cause as its short
                    // class name and message, not the outer wrapper's text.
                    emptyRequest.fail(500, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_ADB_SEGMENT_CONFIGURATIONS;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
