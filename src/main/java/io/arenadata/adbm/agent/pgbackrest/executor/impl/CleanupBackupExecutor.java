/*
 * Builds and runs a pgbackrest cleanup of one backup set. Both the stanza and the set must be
 * present. The command line carries the program prefix, the resolved config file, the stanza, the
 * set and the exit-status echo, and goes through the base class's execute to the process executor.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("cleanupBackupExecutor")
public class CleanupBackupExecutor extends AbstractPgBackRestRequestExecutor<CleanupBackupRequest> {

    private static final Logger log = LoggerFactory.getLogger(CleanupBackupExecutor.class);

    @Override
    protected void validate(CleanupBackupRequest request) {
        Validate.notNull(request, "Request must not be null");
        // Each check throws IllegalArgumentException naming the attribute. Null or empty values
        // fail, but whitespace-only values pass, so a set of "  " still reaches the command line.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
        Validate.notEmpty(request.getSet(), String.format("Request attribute %s must not be empty", "set"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(CleanupBackupRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // The postfix echoes the shell's $?, which is the exit status of the pgbackrest run,
        // behind a marker in the output.
        commandBuilder
                .addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addArgument("set", request.getSet())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The stanza and operation id are carried in the context alongside the command string.
        return new PgBackRestProcessContext(request.getOperationId(), getCommandType(), request.getStanzaParam().getStanza(), commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CLEANUP_BACKUP;
    }

    public CleanupBackupExecutor(PgBackRestProcessExecutor processExecutor, PgBackRestConfigurationService configurationService, CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }
}
