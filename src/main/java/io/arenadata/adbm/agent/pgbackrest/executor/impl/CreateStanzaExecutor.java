/*
 * Builds and runs the pgbackrest command that creates a stanza. Only a non-empty stanza is
 * required. The command line holds the program prefix, the config file resolved from the request's
 * backup or stream config, the stanza and the exit-status echo.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("createStanzaExecutor")
public class CreateStanzaExecutor extends AbstractPgBackRestRequestExecutor<CreateStanzaRequest> {

    private static final Logger log = LoggerFactory.getLogger(CreateStanzaExecutor.class);

    @Override
    protected void validate(CreateStanzaRequest request) {
        Validate.notNull(request, "Request must not be null");
        // notEmpty rejects null or "" with IllegalArgumentException; the stanza is not checked in
        // any other way.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(CreateStanzaRequest request) {
        // The builder starts from the command word that the CREATE_STANZA type supplies.
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // A config type other than backup or stream makes getConfigFile throw here, before any
        // process starts.
        commandBuilder
                .addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The stanza goes into the context as well as into the command line.
        return new PgBackRestProcessContext(request.getOperationId(), getCommandType(), request.getStanzaParam().getStanza(), commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CREATE_STANZA;
    }

    public CreateStanzaExecutor(PgBackRestProcessExecutor processExecutor, PgBackRestConfigurationService configurationService, CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }
}
