/*
 * Turns a ResumeBackupRequest into a PgBackRestProcessContext holding the operation id, the
 * RESUME_BACKUP command type, the stanza and the built command line. The only validation is a null
 * check on the request, so the stanza is optional here. createCommand adds a stanza argument only
 * when one is present and non-empty. The shell postfix echoes $?, the exit status of the
 * pgbackrest call, after a fixed marker so that the status can be read back from the process
 * output.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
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
 * Executor for resume backup command
 */
@Slf4j
@Component("resumeBackupExecutor")
public class ResumeBackupExecutor extends AbstractPgBackRestRequestExecutor<ResumeBackupRequest> {

    /**
     * Hands all three dependencies to the base executor and keeps no fields of its own.
     */
    public ResumeBackupExecutor(final PgBackRestProcessExecutor processExecutor,
                              final PgBackRestConfigurationService configurationService,
                              final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(final ResumeBackupRequest request) {
        // Only a null request is rejected, because createCommand treats both the stanza holder and
        // the stanza string as optional.
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(final ResumeBackupRequest request) {
        // The command name comes from the same constant that getCommandType returns, so the
        // command that runs and the type that is reported cannot diverge.
        val commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // Both the holder and the string are checked. For example, a stanzaParam holding "" adds
        // no stanza argument, and neither does a null stanzaParam.
        if (request.getStanzaParam() != null && !StringUtil.isNullOrEmpty(request.getStanzaParam().getStanza()))
            commandBuilder.addArgument("stanza", request.getStanzaParam().getStanza());

        // The context gets null only when stanzaParam itself is null. Otherwise the stanza is
        // passed as is, so an empty stanza reaches the context even though no stanza argument was
        // added.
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
        return PgBackRestCommandType.RESUME_BACKUP;
    }
}
