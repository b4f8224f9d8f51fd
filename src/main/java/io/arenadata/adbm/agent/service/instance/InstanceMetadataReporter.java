/*
 * Fills the Eureka instance metadata map once after construction, so registry readers can see this
 * agent's type, status, cluster identity, build version, detected software versions, host roles
 * and short host name. Values come from configuration properties, the build info, a role detection
 * service and shell commands whose output is matched against version patterns. Version lookups
 * that fail or find no match fall back to a placeholder string, so a broken lookup neither leaves
 * the key unset nor stops initialization.
 */
package io.arenadata.adbm.agent.service.instance;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.configuration.properties.AgentProperties;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.configuration.properties.EurekaInstanceProperties;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.instance.InstanceType;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

@Component
public class InstanceMetadataReporter {

    private static final Logger log = LoggerFactory.getLogger(InstanceMetadataReporter.class);

    /**
     * Application info manager whose instance metadata map init writes into; the qualifier picks
     * the named Eureka bean when several managers exist.
     */
    private final ApplicationInfoManager applicationInfoManager;
    private final AgentProperties agentProperties;
    private final BuildProperties buildProperties;
    private final EurekaInstanceProperties eurekaInstanceProperties;
    private final HostRoleDetectionService hostRoleDetectionService;
    private final BashCommandExecutor bashCommandExecutor;
    private final CompatibilityProperties compatibilityProperties;

    @Autowired
    public InstanceMetadataReporter(@Qualifier("eurekaApplicationInfoManager") ApplicationInfoManager applicationInfoManager,
                                    AgentProperties agentProperties,
                                    BuildProperties buildProperties,
                                    EurekaInstanceProperties eurekaInstanceProperties,
                                    HostRoleDetectionService hostRoleDetectionService,
                                    BashCommandExecutor bashCommandExecutor,
                                    CompatibilityProperties compatibilityProperties) {
        this.applicationInfoManager = applicationInfoManager;
        this.agentProperties = agentProperties;
        this.buildProperties = buildProperties;
        this.eurekaInstanceProperties = eurekaInstanceProperties;
        this.hostRoleDetectionService = hostRoleDetectionService;
        this.bashCommandExecutor = bashCommandExecutor;
        this.compatibilityProperties = compatibilityProperties;
    }

    /**
     * Runs once after all dependencies are injected, putting entries straight into the metadata
     * map obtained from the instance info.
     */
    @PostConstruct
    public void init() {
        Map<String, String> metadata = applicationInfoManager.getInfo().getMetadata();
        metadata.put(InstanceMetadataType.TYPE.getValue(), InstanceType.ADBM_AGENT.getValue());
        // Records the status name as it is at init time; this method does not update the entry on
        // later status changes.
        metadata.put(InstanceMetadataType.STATUS.getValue(), applicationInfoManager.getInfo().getStatus().name());
        metadata.put(InstanceMetadataType.CLUSTER_NAME.getValue(), agentProperties.getClusterName());
        metadata.put(InstanceMetadataType.CLUSTER_GUID.getValue(), agentProperties.getClusterGuid());
        metadata.put(InstanceMetadataType.VERSION.getValue(), buildProperties.getVersion());
        // The cluster version key is written only when the ADB compatibility flag is set;
        // otherwise it stays absent from the map.
        if (compatibilityProperties.isAdb()) {
            metadata.put(InstanceMetadataType.CLUSTER_VERSION.getValue(),
                    getVersionFromBashCommand(AgentCommands.GP_GET_VERSION_PG_CTL_COMMAND, ClusterVersionPatterns.ADB_PATTERN));
        }
        // The pgBackRest version is reported unconditionally, so hosts without the tool get the
        // placeholder version instead of a missing key.
        metadata.put(InstanceMetadataType.PGBACKREST_VERSION.getValue(),
                getVersionFromBashCommand(AgentCommands.PGBACKREST_GET_VERSION_COMMAND, ClusterVersionPatterns.PGBACKREST_PATTERN));
        // Role enum names are joined with comma and space, e.g. two roles A and B give "A, B"; an
        // empty role list gives an empty string.
        metadata.put(InstanceMetadataType.SERVER_ROLES.getValue(),
                hostRoleDetectionService.getRoles().stream().map(Enum::name).collect(Collectors.joining(", ")));
        metadata.put(InstanceMetadataType.HOST_NAME.getValue(),
                Utils.getShortName(eurekaInstanceProperties.getHostname()));
    }

    /**
     * Runs the shell command and returns the first substring the pattern finds anywhere in the
     * output, so surrounding text is ignored. Any exception from execution or matching is logged
     * and, like a missing match, yields -1.-1.-1, so callers always get a non-null version-shaped
     * string.
     */
    private String getVersionFromBashCommand(String command, Pattern pattern) {
        try {
            String output = bashCommandExecutor.run(command);
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                return matcher.group();
            }
        } catch (Exception e) {
            log.error("Couldn't get version from command {}", command, e);
        }
        return "-1.-1.-1";
    }
}
