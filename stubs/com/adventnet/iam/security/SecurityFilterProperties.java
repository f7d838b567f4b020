// Stand-in for the security-filter framework's configuration: the security properties file, the authentication provider and the security provider.
package com.adventnet.iam.security;

import java.util.Properties;

/**
 * Security properties read here: {@code development.mode} (boolean),
 * {@code csrf.check.disabled.for.get.api} (boolean), {@code csrf.token.name},
 * {@code security.resource.role.attribute}, {@code security.signature.key},
 * {@code dos.max.requests.per.minute}. The host filter reads {@code authentication.provider} and
 * {@code security.rules.file}.
 */
public class SecurityFilterProperties {

    private static volatile SecurityFilterProperties current;

    private final Properties properties;
    private final SecurityProvider securityProvider;

    public SecurityFilterProperties(Properties properties) {
        this.properties = properties;
        this.securityProvider = new SecurityProvider(properties.getProperty("security.resource.role.attribute"));
        current = this;
    }

    /** The properties most recently loaded by a host filter, or null. */
    static SecurityFilterProperties current() {
        return current;
    }

    public Properties getSecurityProperties() {
        return properties;
    }

    public boolean isDevelopmentMode() {
        return Boolean.parseBoolean(properties.getProperty("development.mode"));
    }

    public boolean isCSRFCheckDisabledForGetApi() {
        return Boolean.parseBoolean(properties.getProperty("csrf.check.disabled.for.get.api"));
    }

    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }
}
