/*
 * Handles a save-S3-SSL-certificate event-bus message by parsing its JSON body into a
 * SaveS3SslCertificateRequest and passing it to S3SslCertificateService.save. The handler checks
 * no segment ids and runs no cacheIfNeeded step. Work begins only when the returned supplier is
 * called. The service's outcome, or any start-up exception, completes the returned future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SaveS3SslCertificateRequestHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(SaveS3SslCertificateRequestHandler.class);

    private final S3SslCertificateService s3SslCertificateService;

    public SaveS3SslCertificateRequestHandler(AdbmGrpcResponsePublisher publisher,
                                              CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                              S3SslCertificateService s3SslCertificateService) {
        super(publisher, cacheMessageService);
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final SaveS3SslCertificateRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        SaveS3SslCertificateRequest.newBuilder());
                // Unlike the other handlers here, this logs only the request's filename, not the
                // whole message body.
                log.debug("Received save s3 ssl certificate request: {}", request.getFilename());
                // onComplete(promise) forwards the save's success or failure unchanged to the
                // returned future.
                s3SslCertificateService.save(request)
                        .onComplete(promise);
            } catch (Exception e) {
                // Reached on a parse error from jsonToProtobuf or any exception thrown while
                // starting the save.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.SAVE_S3_SSL_CERTIFICATE;
    }
}
