/*
 * Turns a JSON event-bus message into a ReplaceWithDraftBackupConfigFileRequest and passes it
 * directly to ReplaceWithDraftPgBackRestConfigFileService. No stanza caching happens first. The
 * service future's result, success or failure, completes the promise behind the Supplier that the
 * base handler receives.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.ReplaceWithDraftPgBackRestConfigFileService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplaceWithDraftPgBackRestConfigFileHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(ReplaceWithDraftPgBackRestConfigFileHandler.class);
    private final ReplaceWithDraftPgBackRestConfigFileService replaceWithDraftPgBackRestConfigFileService;

    /**
     * Spring injects all three collaborators. The publisher and the cache service go to the base
     * class, and this handler never calls cacheIfNeeded itself.
     */
    @Autowired
    public ReplaceWithDraftPgBackRestConfigFileHandler(AdbmGrpcResponsePublisher publisher,
                                                       CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                                       ReplaceWithDraftPgBackRestConfigFileService replaceWithDraftPgBackRestConfigFileService) {
        super(publisher, cacheMessageService);
        this.replaceWithDraftPgBackRestConfigFileService = replaceWithDraftPgBackRestConfigFileService;
    }

    /**
     * Parsing happens inside the Future.future callback, so a malformed body fails the returned
     * future instead of throwing out of get(). Every call to get() parses the body again and runs
     * the replacement again.
     */
    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final ReplaceWithDraftBackupConfigFileRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        ReplaceWithDraftBackupConfigFileRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                replaceWithDraftPgBackRestConfigFileService.execute(request)
                        .onComplete(promise);
            } catch (Exception e) {
                // The message is built by string concatenation, and e follows as the final
                // argument, so SLF4J also logs the stack trace.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE;
    }
}
