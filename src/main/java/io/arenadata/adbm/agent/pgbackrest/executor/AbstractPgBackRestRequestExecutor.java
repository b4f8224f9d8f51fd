/*
 * Template for running one pgbackrest command per request. execute casts the request to the
 * subclass's type, lets the subclass validate it and asks it for a PgBackRestProcessContext
 * holding the built command line. It then hands that context to PgBackRestProcessExecutor and
 * turns the exit code and captured output into a PgBackRestExecutorResponse. Subclasses build
 * their command lines with two shared helpers: getConfigFile resolves the config path for the
 * request, and getPgBackrestCommand supplies the program prefix, which depends on compatibility
 * settings.
 */
package io.arenadata.adbm.agent.pgbackrest.executor;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestStreamConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestExecutorResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPgBackRestRequestExecutor<T extends PgBackRestRequest> implements PgBackRestExecutor {

    private static final Logger log = LoggerFactory.getLogger(AbstractPgBackRestRequestExecutor.class);

    private final PgBackRestProcessExecutor processExecutor;
    private final PgBackRestConfigurationService configurationService;
    private final CompatibilityProperties compatibilityProperties;

    /**
     * Chooses the config file by the config's type: a backup config is located by timeline id,
     * backup config id and its temp and draft flags, and a stream config by stream id alone. The
     * downcast relies on getType matching the concrete config class. Any other type throws
     * UnsupportedOperationException.
     */
    protected String getConfigFile(final PgBackRestRequest request) {
        switch (request.getConfig().getType()) {
            case BACKUP:
                final PgBackRestBackupConfig pgBackRestBackupConfig = (PgBackRestBackupConfig) request.getConfig();
                return configurationService.getConfigFilePath(
                        pgBackRestBackupConfig.getTimelineId(),
                        pgBackRestBackupConfig.getBackupConfigId(),
                        pgBackRestBackupConfig.isTemp(),
                        pgBackRestBackupConfig.isDraft()
                ).toString();
            case STREAM:
                final PgBackRestStreamConfig pgBackRestStreamConfig = (PgBackRestStreamConfig) request.getConfig();
                return configurationService.getStreamConfigFilePath(
                        pgBackRestStreamConfig.getStreamId()
                ).toString();
            default:
                throw new UnsupportedOperationException(String.format("PgBackRest config type %s is not implemented yet",
                        request.getConfig().getType()));
        }
    }

    protected abstract void validate(T request);

    protected abstract PgBackRestProcessContext createCommand(T request);

    @Override
    public PgBackRestExecutorResponse execute(PgBackRestRequest request){
        // The cast is unchecked; because of erasure, a request of the wrong subtype only fails
        // with ClassCastException once the subclass's validate receives it. Validation runs first,
        // so a rejected request never reaches config lookup or the process.
        T typedRequest = (T) request;
        validate(typedRequest);

        PgBackRestProcessContext processContext = createCommand(typedRequest);

        PgBackRestProcessResult processResult = processExecutor.execute(processContext);

        return createPgBackRestExecutorResponse(processResult, processContext.getCommand());
    }

    private PgBackRestExecutorResponse createPgBackRestExecutorResponse(PgBackRestProcessResult processResult, String command) {
        // Exit code 0 means OK, and every other code, negative ones included, yields ERROR. An
        // ERROR response still carries standard output alongside standard error, so for exit code
        // 1 both streams reach the caller.
        if (processResult.getExitCode() == 0) {
            return PgBackRestExecutorResponse.builder()
                    .status(PgBackRestExecutorStatus.OK)
                    .exitCode(processResult.getExitCode())
                    .successMessage(processResult.getOutMessage())
                    .command(command)
                    .build();
        } else {
            return PgBackRestExecutorResponse.builder()
                    .status(PgBackRestExecutorStatus.ERROR)
                    .exitCode(processResult.getExitCode())
                    .successMessage(processResult.getOutMessage())
                    .errorMessage(processResult.getErrMessage())
                    .command(command)
                    .build();
        }
    }

    /**
     * Unless isAdpg is true, the command is preceded by a shell-style PGOPTIONS assignment, so the
     * libpq connections pgbackrest opens run with gp_session_role=utility.
     */
    protected String getPgBackrestCommand() {
        if (compatibilityProperties.isAdpg()) {
            return "pgbackrest";
        }
        return "PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest";
    }

    public AbstractPgBackRestRequestExecutor(PgBackRestProcessExecutor processExecutor, PgBackRestConfigurationService configurationService, final CompatibilityProperties compatibilityProperties) {
        this.processExecutor = processExecutor;
        this.configurationService = configurationService;
        this.compatibilityProperties = compatibilityProperties;
    }
}
