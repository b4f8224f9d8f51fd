/*
 * Builds a pgbackrest command of type VERIFY_RESTORE_POINT for a named restore point within a
 * backup set. It uses the same set, type name and shell-quoted target arguments as the restore
 * executor, but none of the restore options. validate requires a non-null request and a non-empty
 * stanza, set and target before createCommand reads them without further guards. The result is a
 * PgBackRestProcessContext carrying the operation id, the type and the stanza, and the command
 * ends with the echoed $? exit-status marker.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.common.utils.Utils;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("verifyRestorePointExecutor")
public class VerifyRestorePointExecutor extends AbstractPgBackRestRequestExecutor<VerifyRestorePointRequest> {

    /**
     * Passes the dependencies to the base executor and keeps no state.
     */
    public VerifyRestorePointExecutor(PgBackRestProcessExecutor processExecutor,
                                      PgBackRestConfigurationService configurationService,
                                      final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_RESTORE_POINT;
    }

    @Override
    protected void validate(final VerifyRestorePointRequest request) {
        Validate.notNull(request, "Request must not be null");
        // Validate.notEmpty throws IllegalArgumentException for both null and "". A null
        // stanzaParam instead throws a NullPointerException from the getter chain.
        Validate.notEmpty(request.getStanzaParam().getStanza(),
                String.format("Request attribute %s must not be empty", "stanza")
        );
        Validate.notEmpty(request.getSet(),
                String.format("Request attribute %s must not be empty", "set")
        );
        // The target is checked last, after the stanza and the set, so the first missing attribute
        // is the one named in the message.
        Validate.notEmpty(request.getTarget(),
                String.format("Request attribute %s must not be empty", "target")
        );
    }

    @Override
    protected PgBackRestProcessContext createCommand(VerifyRestorePointRequest request) {
        val commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // type name pairs with the target as the restore point name, matching the restore command.
        // Only the target is passed through Utils.shellQuote.
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addArgument("set", request.getSet())
                .addArgument("type", "name")
                .addArgument("target", Utils.shellQuote(request.getTarget()))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The context records the stanza that validate has already checked as non-empty.
        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }
}
