/*
 * Validates a StartBackupRequest and turns it into a pgbackrest backup command, wrapped in a
 * PgBackRestProcessContext of type START_BACKUP. validate requires a non-null request, a non-empty
 * stanza and one of three backup types. createCommand then relies on those checks when it reads
 * the stanza and the type without further guards. The command switches off the archive mode check,
 * passes delta as a value, and always carries exactly one of the resume and no-resume flags,
 * followed by the echoed $? exit-status marker.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestBackupType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

/**
 * Executor for start backup command
 */
@Slf4j
@Component("startBackupExecutor")
public class StartBackupExecutor extends AbstractPgBackRestRequestExecutor<StartBackupRequest> {

    /**
     * Passes the dependencies to the base executor; no fields are added here.
     */
    public StartBackupExecutor(PgBackRestProcessExecutor processExecutor,
                               PgBackRestConfigurationService configurationService,
                               final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(final StartBackupRequest request) {
        Validate.notNull(request, "Request must not be null");
        // Validate.notEmpty rejects both null and "" with IllegalArgumentException. A null
        // stanzaParam fails earlier, with a NullPointerException from the getter chain.
        Validate.notEmpty(request.getStanzaParam().getStanza(),
                String.format("Request attribute %s must not be empty", "stanza")
        );
        // The enum constants are compared by reference, so a null backup type fails this check
        // with the listed-types message rather than throwing a NullPointerException.
        Validate.isTrue(request.getBackupType() == PgBackRestBackupType.FULL
                        || request.getBackupType() == PgBackRestBackupType.INCREMENTAL
                        || request.getBackupType() == PgBackRestBackupType.DIFFERENTIAL,
                String.format("Backup type must be: %s",
                        Arrays.asList(PgBackRestBackupType.FULL, PgBackRestBackupType.INCREMENTAL,
                                PgBackRestBackupType.DIFFERENTIAL)
                )
        );
    }

    @Override
    protected PgBackRestProcessContext createCommand(StartBackupRequest request) {
        val commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // getBackupType().getType() supplies the type text for the command. delta is handed over
        // as the request's boolean value rather than as a bare flag, so it is passed whether it is
        // true or false.
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addBooleanArgument("no-archive-mode-check")
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addArgument("type", request.getBackupType().getType())
                .addArgument("delta", request.isDelta())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // One of the two flags is always added, never both. For example, isResume() false adds
        // no-resume.
        if (request.isResume())
            commandBuilder.addBooleanArgument("resume");
        else
            commandBuilder.addBooleanArgument("no-resume");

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
        return PgBackRestCommandType.START_BACKUP;
    }
}
