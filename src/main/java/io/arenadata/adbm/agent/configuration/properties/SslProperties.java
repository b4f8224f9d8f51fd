package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration properties for server ssl.
 */
@Data
@Component
@ConfigurationProperties("server.ssl")
public class SslProperties {

    /**
     * Bound from the same server.ssl prefix Spring Boot reads for its own server SSL settings.
     */
    private boolean enabled;

    private String keyStore;

    private String keyStoreType;

    private String keyStorePassword;

    private String trustStore;

    private String trustStoreType;

    private String trustStorePassword;

    private String clientAuth;

    /**
     * Keeps only the part after the first ":" (e.g. drops a "file:" prefix).
     */
    public void setKeyStore(String keyStore) {
        // Only the text between the first and second colon survives: "file:/x/ks.p12" gives
        // "/x/ks.p12", "a:b:c" gives "b".
        this.keyStore = keyStore.contains(":") ? keyStore.split(":")[1] : keyStore;
    }

    /**
     * Keeps only the part after the first ":" (e.g. drops a "file:" prefix).
     */
    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore.contains(":") ? trustStore.split(":")[1] : trustStore;
    }

}
