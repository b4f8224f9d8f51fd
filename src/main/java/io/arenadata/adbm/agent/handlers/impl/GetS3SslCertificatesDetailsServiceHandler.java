/*
 * Returns S3 SSL certificate details over the event bus. The JSON body becomes a
 * GetS3SslCertificatesDetailsRequest, which S3SslCertificateService resolves asynchronously. The
 * response is turned into JSON inside the future chain and sent with reply. Any error, thrown
 * while starting or arriving in the future, fails the message with 500 and the root-cause message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetS3SslCertificatesDetailsRequest;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;


import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetS3SslCertificatesDetailsServiceHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(GetS3SslCertificatesDetailsServiceHandler.class);

    private final S3SslCertificateService s3SslCertificateService;

    @Autowired
    public GetS3SslCertificatesDetailsServiceHandler(S3SslCertificateService s3SslCertificateService) {
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    public void handle(Message<String> message) {
        try {
            // Parsing runs before the debug log, so a body that fails to parse is never logged
            // here and goes straight to the catch.
            GetS3SslCertificatesDetailsRequest request = ProtoUtil.jsonToProtobuf(message.body(), GetS3SslCertificatesDetailsRequest.newBuilder());
            log.debug("Received request for executing {}", message.body());
            s3SslCertificateService.get(request)
                    .map(response -> {
                        log.debug("Got s3 ca certificate by filename: {}", request.getFilename());
                        return ProtoUtil.protobufToJson(response);
                    })
                    .onSuccess(message::reply)
                    .onFailure(error -> {
                        log.error(error.getMessage(), error);
                        // The root-cause message is sent, so the sender sees the innermost error
                        // text rather than a wrapper's message.
                        message.fail(500, ExceptionUtils.getRootCauseMessage(error));
                    });
        } catch (Exception e) {
            log.error("Failed to start request: " + e.getMessage(), e);
            message.fail(500, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_S3_SSL_CERTIFICATES_DETAILS;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
