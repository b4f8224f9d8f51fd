/*
 * Validates a StartRestoreRequest and builds the pgbackrest restore command for it, returned as a
 * PgBackRestProcessContext of type START_RESTORE with the operation id and the stanza. The restore
 * targets a named restore point in a given set. Include and exclude database lists, a table
 * filter, a tablespace directory and a process count are taken straight from the request. After
 * the base arguments come the conditional ones: a timeline only when it is positive, delta only
 * when requested, exactly one recovery action chosen from the mirror and streaming flags, and an
 * extra recovery option for non-mirror requests when isGp7() is true.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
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

/**
 * StartRestore pgbackrest command executor
 */
@Slf4j
@Component
public class StartRestoreExecutor extends AbstractPgBackRestRequestExecutor<StartRestoreRequest> {
    /**
     * Kept alongside the copy given to the base class because createCommand reads isGp7() from it.
     */
    private final CompatibilityProperties compatibilityProperties;

    public StartRestoreExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService,
                                final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
        this.compatibilityProperties = compatibilityProperties;
    }

    @Override
    protected void validate(final StartRestoreRequest request) {
        Validate.notNull(request, "Request must not be null");
        // Only null is rejected, so an empty database list passes validation.
        Validate.notNull(request.getDatabases(),
                "Restore databases must not be null");
        // Each notEmpty check below rejects both null and "". A null stanzaParam throws a
        // NullPointerException here instead.
        Validate.notEmpty(request.getStanzaParam().getStanza(),
                String.format("Request attribute %s must not be empty", "stanza")
        );
        Validate.notEmpty(request.getTarget(),
                String.format("Request attribute %s must not be empty", "target")
        );
        Validate.notEmpty(request.getSet(),
                String.format("Request attribute %s must not be empty", "set")
        );
    }

    @Override
    protected PgBackRestProcessContext createCommand(StartRestoreRequest request) {
        val commandBuilder =
                new PgbackrestCommandBuilder(getCommandType().getCommand());

        // Of these values, only the target goes through Utils.shellQuote. force is spelled as the
        // value y or n rather than as a bare flag.
        commandBuilder.addPrefix(getPgBackrestCommand())
                        .addArgument("config", getConfigFile(request))
                        .addArgument("stanza", request.getStanzaParam().getStanza())
                        .addArgument("set", request.getSet())
                        .addArgument("type", "name")
                        .addArgument("target", Utils.shellQuote(request.getTarget()))
                        .addArgument("force", request.isForce() ? "y" : "n")
                        .addArgument("process-max", request.getProcessCount())
                        .addArgument("db-include", request.getDatabases())
                        .addArgument("db-exclude", request.getExcludedDatabases())
                        .addArgument("filter", request.getTableFilter())
                        .addArgument("tablespace-map-all", request.getTablespaceDirectory())
                        .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // An id of 0 or below omits target-timeline; for example, an id of 3 adds target-timeline
        // 3.
        if (request.getPostgresTimeLineId() > 0) {
            commandBuilder.addArgument("target-timeline", request.getPostgresTimeLineId());
        }

        // delta is added only when it is true; false leaves it out entirely rather than passing n.
        if (request.isDelta()) {
            commandBuilder.addArgument("delta", "y");
        }

        // Shut down instead of promoting for parallel mirror restore or streaming restore points
        if ((request.isMirror() && request.isParallelMirrorRestore()) ||
                request.isStreamingRestorePoints()) {
            // Worked cases: mirror true with parallel mirror restore false and streaming false
            // goes to promote, while mirror false with streaming true gives shutdown. The escaped
            // quotes embed the option in double quotes within the command text.
            commandBuilder.addArgument("recovery-option", "\"recovery_target_action=shutdown\"");
        } else {
            commandBuilder.addArgument("recovery-option", "\"recovery_target_action=promote\"");
        }

        //only master
        if (!request.isMirror() && compatibilityProperties.isGp7()) {
            // This is added on top of the action option, so a non-mirror request under isGp7()
            // carries two recovery-option arguments.
            commandBuilder.addArgument("recovery-option", "synchronous_standby_names='*'");
        }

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
        return PgBackRestCommandType.START_RESTORE;
    }
}
