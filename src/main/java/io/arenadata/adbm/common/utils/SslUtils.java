/*
 * Builds TLS settings for gRPC's shaded Netty: a client-auth mode parsed from a config string, and
 * key and trust manager factories for a keystore file. Both factories read the file through
 * loadKeyStore, which opens the path as the given KeyStore type, and both use the JDK's default
 * algorithm. @SneakyThrows lets the checked JDK exceptions (missing file, wrong type, bad
 * password) escape unchecked to the caller.
 */
package io.arenadata.adbm.common.utils;

import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

@UtilityClass
public class SslUtils {

    /**
     * Accepts Spring's none/want/need as well as Netty's NONE/OPTIONAL/REQUIRE; null means NONE.
     */
    public static ClientAuth getClientAuth(String clientAuth) {
        if (clientAuth == null) {
            return ClientAuth.NONE;
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale; for example "want"
        // gives OPTIONAL, "Need" gives REQUIRE, and any other text such as "true" falls to NONE.
        switch (clientAuth.toUpperCase(Locale.ROOT)) {
            case "WANT":
            case "OPTIONAL":
                return ClientAuth.OPTIONAL;
            case "NEED":
            case "REQUIRE":
                return ClientAuth.REQUIRE;
            default:
                return ClientAuth.NONE;
        }
    }

    @SneakyThrows
    public static KeyManagerFactory getKeyManagerFactory(String type, String path, String password) {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // One password both opens the store and unlocks its private keys; a null password is
        // passed as null to both.
        factory.init(loadKeyStore(type, path, password), password == null ? null : password.toCharArray());
        return factory;
    }

    @SneakyThrows
    public static TrustManagerFactory getTrustManagerFactory(String type, String path, String password) {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(loadKeyStore(type, path, password));
        return factory;
    }

    private static KeyStore loadKeyStore(String type, String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            // Per KeyStore.load, a null password loads the store without checking its integrity.
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return keyStore;
    }
}
