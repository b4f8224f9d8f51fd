/*
 * Handles a save-DDBoost-plugin-config event-bus message. Calling the returned supplier rejects
 * any headers other than the single segment id -1. It then parses the JSON body into a
 * SaveDDboostPluginConfigRequest and passes it to GpPluginConfigService.saveDDboostPluginConfig,
 * whose result completes the returned future. No cacheIfNeeded step runs before the save, and
 * exceptions thrown while starting fail the promise.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.GpPluginConfigService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the DDBoost plugin config on the coordinator; gpbackup hands it to the segments.
 */
@Component
public class SaveDDboostPluginConfigHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(SaveDDboostPluginConfigHandler.class);
    private final GpPluginConfigService gpPluginConfigService;

    public SaveDDboostPluginConfigHandler(AdbmGrpcResponsePublisher publisher,
                                          CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                          GpPluginConfigService gpPluginConfigService) {
        super(publisher, cacheMessageService);
        this.gpPluginConfigService = gpPluginConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                // Only [-1] gets through. A second id fails on size, any other single id fails on
                // value, and an empty list makes getSegmentIds(0) throw. The catch turns each of
                // these into a failed future.
                if (headers.getSegmentIdsList().size() > 1 || headers.getSegmentIds(0) != -1) {
                    throw new IllegalArgumentException("Only execution on master is allowed");
                }
                final SaveDDboostPluginConfigRequest request = ProtoUtil.jsonToProtobuf(message.body(), SaveDDboostPluginConfigRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // GpPluginConfigService is shared with the S3 plugin handler, which calls its
                // saveS3PluginConfig method instead.
                gpPluginConfigService.saveDDboostPluginConfig(request)
                        .onComplete(promise);
            } catch (Exception e) {
                // The headers are joined into the log text before the promise fails, so start-up
                // errors show which request caused them.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.SAVE_DDBOOST_CONFIG;
    }
}
