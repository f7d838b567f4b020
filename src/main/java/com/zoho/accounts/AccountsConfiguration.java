package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;

import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration values the IAM server holds for its agents (one map of names to strings, fetched
 * through {@code ServiceAPI.getAgentConfiguration()} on first use and kept until reloaded). A
 * value the server does not hold, or any value while the server cannot be reached, is the
 * caller's default; a failed fetch is not kept, so the next read asks again. The constants name
 * the values the agent itself uses, each with its default.
 */
public enum AccountsConfiguration {

    REAUTH_COOKIE_NAME("reauth.cookie.name", "_iamreauth"),
    /** Seconds. */
    PASSWORD_COOKIE_TOKEN_VALIDITY("password.cookie.token.validity", "600"),
    /** Seconds. */
    PASSWORD_TOKEN_VALIDITY("password.token.validity", "600"),
    ZOHOONE_INTERNAL_SERVER_URL("suite.internal.server.url", IAMProxy::getIAMInternalServerURL),
    IAM_ADT_COOKIE_NAME("iam.adt.cookie.name", "_iamadt"),
    IAM_BDT_COOKIE_NAME("iam.bdt.cookie.name", "_iambdt"),
    IS_SECURITY_CACHE_ENABLED("is.security.cache.enabled", "false"),
    SECURITY_CACHE_NAME("security.cache.name", "securitycache");

    private static final Logger LOGGER = Logger.getLogger(AccountsConfiguration.class.getName());
    private static volatile Map<String, String> configurations;

    private final String configName;
    private final Supplier<String> defaultValue;
    private volatile String value;

    AccountsConfiguration(String configName, String defaultValue) {
        this(configName, () -> defaultValue);
    }

    AccountsConfiguration(String configName, Supplier<String> defaultValue) {
        this.configName = configName;
        this.defaultValue = defaultValue;
    }

    public String getConfigName() {
        return configName;
    }

    /** The server's value, else the default; kept once the server's values are loaded. */
    public Object getValue() {
        String v = value;
        if (v == null) {
            Map<String, String> all = configurations();
            v = all.containsKey(configName) ? all.get(configName) : defaultValue.get();
            if (configurations != null) {
                value = v;
            }
        }
        return v;
    }

    public String toStringValue() {
        return (String) getValue();
    }

    public int toIntValue() {
        return Integer.parseInt(toStringValue().trim());
    }

    public static String getConfiguration(String key, String defaultValue) {
        String v = configurations().get(key);
        return v != null ? v : defaultValue;
    }

    /** The value parsed as the default's type (Boolean, Long, Integer or String); the default when absent or unparsable. */
    @SuppressWarnings("unchecked")
    public static <T> T getConfigurationTyped(String key, T defaultValue) {
        String v = configurations().get(key);
        if (v == null || defaultValue == null) {
            return v == null ? defaultValue : (T) v;
        }
        try {
            if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(v.trim());
            }
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(v.trim());
            }
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(v.trim());
            }
            return (T) v;
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Configuration {0} is not a number: {1}", new Object[]{key, v});
            return defaultValue;
        }
    }

    /** The server's value, else the default of the constant with that name, else null. */
    public static String getConfigurationValue(String key) {
        for (AccountsConfiguration c : values()) {
            if (c.configName.equals(key)) {
                return c.toStringValue();
            }
        }
        return getConfiguration(key, null);
    }

    /** Fetches all values from the IAM server again. */
    public static synchronized void reloadConfigurations() throws IAMException {
        Map<String, String> all = IAMProxy._getIAMInstance().getServiceAPI().getAgentConfiguration();
        configurations = all == null ? Map.of() : all;
    }

    /** Forgets the constants' kept values, so they are read again from the current values. */
    public static void clearConstantValues() {
        for (AccountsConfiguration c : values()) {
            c.value = null;
        }
    }

    private static Map<String, String> configurations() {
        Map<String, String> all = configurations;
        if (all != null) {
            return all;
        }
        synchronized (AccountsConfiguration.class) {
            if (configurations == null) {
                try {
                    reloadConfigurations();
                } catch (IAMException | RuntimeException e) {
                    LOGGER.log(IAMProxy.getIAMInternalServerURL() == null ? Level.FINE : Level.WARNING, "Unable to load the configuration values from the IAM server: {0}", e.getMessage());
                    return Map.of();
                }
            }
            return configurations;
        }
    }
}
