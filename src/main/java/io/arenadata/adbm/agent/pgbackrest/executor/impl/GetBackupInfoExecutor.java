/*
 * Builds and runs a pgbackrest info query that always asks for JSON output at info console log
 * level. Unlike the other executors, only the request itself must be non-null. The set, the stanza
 * and the progress-only flag are each added only when supplied, so the same executor serves
 * requests with or without a stanza or set.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.netty.util.internal.StringUtil;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("getBackupInfoExecutor")
public class GetBackupInfoExecutor extends AbstractPgBackRestRequestExecutor<GetBackupInfoRequest> {

    private static final Logger log = LoggerFactory.getLogger(GetBackupInfoExecutor.class);

    public GetBackupInfoExecutor(final PgBackRestProcessExecutor processExecutor,
                                 final PgBackRestConfigurationService configurationService,
                                 final CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(GetBackupInfoRequest request) {
        // A missing stanza is allowed here, but getConfigFile still needs the request's config to
        // have a backup or stream type.
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(GetBackupInfoRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        commandBuilder
                .addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("log-level-console", "info")
                .addArgument("output", "json") // Always JSON output
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // A set that is blank after trimming is left out, yet a set that passes is added
        // untrimmed, so " x " goes on as " x ".
        if (request.getSet() != null && !request.getSet().trim().isEmpty()) {
            commandBuilder.addArgument("set", request.getSet());
        }

        // The stanza test only rejects null or empty, so unlike the set, a whitespace-only stanza
        // is still added.
        if (request.getStanzaParam() != null && !StringUtil.isNullOrEmpty(request.getStanzaParam().getStanza())) {
            commandBuilder.addArgument("stanza", request.getStanzaParam().getStanza());
        }

        if (request.isProgressOnly()){
            commandBuilder.addBooleanArgument("progress-only");
        }

        // With no StanzaParam the context gets a null stanza; with a StanzaParam whose stanza is
        // empty, it gets that empty value.
        return new PgBackRestProcessContext(request.getOperationId(), getCommandType(), request.getStanzaParam() == null ? null : request.getStanzaParam().getStanza(), commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.GET_BACKUP_INFO;
    }
}
