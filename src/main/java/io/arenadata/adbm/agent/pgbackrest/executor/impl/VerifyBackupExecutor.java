/*
 * Builds a pgbackrest verify command for one backup set in a stanza and wraps it in a
 * PgBackRestProcessContext of type VERIFY_BACKUP. Console logging is turned off and output is
 * requested as verbose JSON, so the console text before the echoed exit-status marker is the
 * report rather than log lines. Validation rejects only a null request.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

/**
 * Executor for verify backup command.
 */
@Component("verifyBackupExecutor")
@Slf4j
public class VerifyBackupExecutor extends AbstractPgBackRestRequestExecutor<VerifyBackupRequest> {

    /**
     * Passes the dependencies to the base executor; this class holds no fields.
     */
    public VerifyBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService,
                                final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(final VerifyBackupRequest request) {
        // Stanza and set are not checked here. createCommand dereferences getStanzaParam()
        // directly, so a null holder surfaces there as a NullPointerException.
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(final VerifyBackupRequest request) {
        val commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // log-level-console off keeps log lines out of the console stream, where the JSON output
        // is requested. verbose is a bare flag added on every call.
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addArgument("set", request.getSet())
                .addArgument("log-level-console", "off")
                .addArgument("output", "json")
                .addBooleanArgument("verbose")
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The context stanza is the same value that was placed in the command.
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
        return PgBackRestCommandType.VERIFY_BACKUP;
    }
}
