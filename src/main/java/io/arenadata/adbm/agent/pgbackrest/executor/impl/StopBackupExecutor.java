/*
 * Builds the pgbackrest command for a TerminateRequest. The bean is registered as
 * stopBackupExecutor, but the context it returns reports the TERMINATE command type. The request's
 * force value is passed through as is. As in the resume executor, the stanza is optional: it is
 * added only when present and non-empty. The postfix echoes the exit status $? after a fixed
 * marker so that callers can read it from the output.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.netty.util.internal.StringUtil;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

/**
 * Executor for stop backup command
 */
@Slf4j
@Component("stopBackupExecutor")
public class StopBackupExecutor extends AbstractPgBackRestRequestExecutor<TerminateRequest> {

    /**
     * Passes the dependencies to the base executor and keeps no state.
     */
    public StopBackupExecutor(PgBackRestProcessExecutor processExecutor,
                              PgBackRestConfigurationService configurationService,
                              final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(final TerminateRequest request) {
        // Only a null request is rejected, since createCommand copes with a missing stanza.
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(final TerminateRequest request) {
        val commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // force is passed as the request's boolean value rather than as a bare flag, so it reaches
        // the builder for both true and false.
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("force", request.isForce())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // Both the holder and the string must be present. A null stanzaParam, or a stanza of "",
        // adds no stanza argument.
        if (request.getStanzaParam() != null && !StringUtil.isNullOrEmpty(request.getStanzaParam().getStanza()))
            commandBuilder.addArgument("stanza", request.getStanzaParam().getStanza());

        // The context gets null only for a null holder. An empty stanza is passed through
        // unchanged.
        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam() == null ? null : request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    /**
     * Get command type
     *
     * @return command type
     */
    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.TERMINATE;
    }
}
