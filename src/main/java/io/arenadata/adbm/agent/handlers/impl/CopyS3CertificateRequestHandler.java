/*
 * Accepts a copy-S3-certificate request only when it targets the master, identified in the headers
 * as a single segment id of -1. It then parses the JSON body into a CopyS3CertificateRequest and
 * hands the copy to S3SslCertificateService. The service's future completes the promise. A
 * rejected target or a parse failure is turned into a failed future by the surrounding catch.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CopyS3CertificateRequest;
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
public class CopyS3CertificateRequestHandler extends AbstractServiceHandler {

    private final static Logger log = LoggerFactory.getLogger(CopyS3CertificateRequestHandler.class);

    private final S3SslCertificateService s3SslCertificateService;

    public CopyS3CertificateRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                           final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           final S3SslCertificateService s3SslCertificateService) {
        super(publisher, cacheMessageService);
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                // The segment list must be exactly [-1]. For example, [-1] passes, [-1, 0] fails
                // on the size test, and [2] fails because its first id is not -1. With an empty
                // list, getSegmentIds(0) throws an index exception, which the catch below also
                // turns into a failed promise.
                if (headers.getSegmentIdsList().size() > 1 || headers.getSegmentIds(0) != -1) {
                    throw new IllegalArgumentException("Only execution on master is allowed");
                }
                // The master check comes first, so a non-master request is rejected before its
                // body is parsed or logged.
                CopyS3CertificateRequest copyCertificateRequest = ProtoUtil.jsonToProtobuf(message.body(), CopyS3CertificateRequest.newBuilder());
                log.debug("Received copy s3 certificate request: {}", message.body());

                s3SslCertificateService.copy(copyCertificateRequest)
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: {}: {}", headers, e.getMessage());
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.COPY_S3_CERTIFICATE;
    }
}
