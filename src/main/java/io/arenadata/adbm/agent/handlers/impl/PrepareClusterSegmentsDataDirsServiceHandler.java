/*
 * Creates segment data directories on this host. The work runs inside the Future supplier handed
 * to AbstractServiceHandler. A bash script is generated from the requested directory list and run
 * through BashCommandExecutor. The script creates the directories and prints 0 only when run as
 * gpadmin, and otherwise prints the error code. Output "0" becomes a success gRPC response built
 * from the headers and command, any other output becomes a CommandExecutorException, and parse or
 * build errors fail the promise directly.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PrepareClusterSegmentsDataDirsServiceHandler extends AbstractServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(PrepareClusterSegmentsDataDirsServiceHandler.class);
    /**
     * %d sets the fallback rc and %s receives the space-joined directory list. mkdir -p also
     * creates missing parents, and -m 0700 applies to the last directory of each path.
     */
    private static final String COMMAND_TEMPLATE = "#!/bin/bash\n" +
            "\n" +
            "function prepare() {\n" +
            "  paths=$(echo $1)\n" +
            "  un=$(whoami)\n" +
            "  rc=%d\n" +
            "  if [ $un == \"gpadmin\" ]; then\n" +
            "    for path in $paths; do\n" +
            "      mkdir -p $path -m 0700 \n" +
            "    done\n" +
            "    rc=0\n" +
            "  fi\n" +
            "  echo $rc;\n" +
            "}\n" +
            "\n" +
            "prepare \"%s\"";
    /**
     * Compared with the script's final echo, so only the gpadmin path produces a success.
     */
    private static final String SUCCESS_RESULT = "0";
    private static final int ERROR_CODE = 1;

    private final BashCommandExecutor executor;

    public PrepareClusterSegmentsDataDirsServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                                        final BashCommandExecutor executor,
                                                        final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.executor = executor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<String> message, final Headers headers) {
        // Nothing runs until the supplier is called, and each call parses the body and runs the
        // script again.
        return () -> Future.future(promise -> {
            try {
                PrepareSegmentDataDirsRequest request = ProtoUtil.jsonToProtobuf(message.body(), PrepareSegmentDataDirsRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                // For example, dirs /data1/p and /data2/p give the call prepare "/data1/p
                // /data2/p" with rc=1. An empty list gives an empty argument, which a gpadmin run
                // still answers with 0.
                val command = String.format(COMMAND_TEMPLATE, ERROR_CODE,
                        escapeForDoubleQuotes(String.join(" ", request.getDataDirList())));

                executor.execute(command)
                        .map(result -> {
                            if (SUCCESS_RESULT.equals(result)) {
                                return HandleResponseUtil.buildSuccessGrpcResponse(headers, command);
                            }
                            // Throwing inside map turns the future into a failure carrying code 1
                            // and the script output, for example "1" when the user is not gpadmin.
                            throw new CommandExecutorException(ERROR_CODE, String.format("Failed to create segment's datadirs in current host; execution result: %s", result));
                        })
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Prepare cluster segment's datadirs failed: " + e.getMessage(), e);
                // Synchronous errors, such as a body that fails to parse, fail the same promise,
                // so the caller sees a single failed future.
                promise.fail(e);
            }
        });
    }

    // Escapes the characters that keep a special meaning inside a double-quoted bash string
    private static String escapeForDoubleQuotes(String value) {
        // There is no null check here. The value is the joined protobuf list, which is at worst an
        // empty string.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.PREPARE_SEGMENTS_DATA_DIRS;
    }
}
