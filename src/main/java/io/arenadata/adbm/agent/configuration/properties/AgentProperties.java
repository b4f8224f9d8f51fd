/*
 * Binds the properties under the agent prefix, the cluster name and GUID, into a bean with Lombok
 * accessors.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;


@Data
@Component
@ConfigurationProperties(prefix = "agent")
public class AgentProperties {
    private String clusterName;
    private String clusterGuid;
}
