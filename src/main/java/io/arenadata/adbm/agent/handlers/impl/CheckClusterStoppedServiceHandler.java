/*
 * Checks that no Postgres server is running in any of the requested data directories. It runs an
 * embedded bash script that finds each postgresql.conf and asks pg_ctl for the status of that
 * directory. The script prints 0 when every found directory reports "no server running", and
 * ERROR_CODE otherwise. A 0 maps to a success response; anything else maps to a
 * CommandExecutorException. Parsing and command building happen inside the future, so an exception
 * there fails the promise instead of escaping to the caller.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CheckClusterStoppedRequest;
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

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import static io.arenadata.adbm.common.utils.Utils.shellQuote;

@Service
@Slf4j
public class CheckClusterStoppedServiceHandler extends AbstractServiceHandler {
    /**
     * %d receives ERROR_CODE and %s the quoted, space-joined directory list. Inside check, the
     * unquoted `echo $1` splits that single argument back into separate paths for find. A
     * directory with no postgresql.conf at depth 1 adds nothing, so it cannot change rc.
     */
    private static final String COMMAND_TEMPLATE =
            "#!/bin/bash\n" +
            "\n" +
            "function check() {\n" +
            "  paths=$(echo $1)\n" +
            "  rc=0\n" +
            "  for config in $(find $paths -maxdepth 1 -type f -name \"postgresql.conf\"); do\n" +
            "    path=\"$(dirname \"$config\")\"\n" +
            "    # echo $(pg_ctl -D $path status)\n" +
            "    r=$(pg_ctl -D $path status | grep \"no server running\")\n" +
            "    if ! grep -q \"no server running\" <<< \"$r\"; then\n" +
            "      rc=%d;\n" +
            "    fi\n" +
            "  done\n" +
            "  echo $rc;\n" +
            "}\n" +
            "\n" +
            "check %s";
    private static final String SUCCESS_RESULT = "0";
    private static final int ERROR_CODE = 1;
    private final BashCommandExecutor executor;

    public CheckClusterStoppedServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                       final BashCommandExecutor executor,
                                       final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.executor = executor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<String> message,
                                                                       final Headers headers) {
        return () -> Future.future(promise -> {
            try {
                CheckClusterStoppedRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        CheckClusterStoppedRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Passing ERROR_CODE into the script keeps the script's failure value in step with
                // the Java constant.
                String command = String.format(COMMAND_TEMPLATE, ERROR_CODE,
                        shellQuote(String.join(" ", request.getDataDirList())));
                executor.execute(command)
                        .map(result -> {
                            // Only the exact output "0" means every found server is stopped.
                            if (SUCCESS_RESULT.equals(result)) {
                                return HandleResponseUtil.buildSuccessGrpcResponse(headers, command);
                            }
                            // Any other output, including the ERROR_CODE the script echoes, fails
                            // the future with this message.
                            throw new CommandExecutorException(ERROR_CODE, "Segments on the host have not been stopped");
                        })
                        .onComplete(promise);
            } catch (Exception e) {
                // This catch only covers parsing and command building; failures of the command
                // itself arrive through onComplete instead.
                log.error("Check cluster stopped action failed: " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CHECK_CLUSTER_STOPPED;
    }
}
