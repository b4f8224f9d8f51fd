/*
 * Builds the pgbackrest stanza-delete command for a StanzaDeleteRequest and wraps it in a
 * PgBackRestProcessContext with the operation id, the STANZA_DELETE type and the stanza. The
 * command always carries the force flag. Its shell postfix echoes the exit status $? after a fixed
 * marker. Up-front validation rejects only a null request, and the stanza is read unconditionally
 * when the command is built.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import lombok.val;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

/**
 * StanzaDelete pgbackrest command executor
 */
@Component
public class StanzaDeleteExecutor extends AbstractPgBackRestRequestExecutor<StanzaDeleteRequest> {
    /**
     * Create instance
     *
     * @param processExecutor PgBackrest process executor
     */
    public StanzaDeleteExecutor(final PgBackRestProcessExecutor processExecutor,
                                final PgBackRestConfigurationService configurationService,
                                final CompatibilityProperties compatibilityProperties) {
        // Passes the dependencies to the base executor; this class keeps no state.
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(final StanzaDeleteRequest request) {
        // Neither stanzaParam nor the stanza is checked here, unlike the start executors, which
        // require a non-empty stanza.
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(final StanzaDeleteRequest request) {
        val commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // getStanzaParam() is dereferenced without a null check, so a request reaching this point
        // must carry a stanza parameter or a NullPointerException results. force is added as a
        // bare flag on every call, not taken from the request.
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addBooleanArgument("force")
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The context records the same stanza value that was placed in the command.
        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    /**
     * Get command type
     *
     * @return command type
     */
    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.STANZA_DELETE;
    }
}
