/*
 * Boots the Spring application and scans components in the agent packages and the shared common
 * packages.
 */
package io.arenadata.adbm.agent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = {"io.arenadata.adbm.agent", "io.arenadata.adbm.common"})
public class AgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(AgentApplication.class, args);
    }
}
