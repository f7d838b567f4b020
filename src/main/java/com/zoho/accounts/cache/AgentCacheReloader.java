package com.zoho.accounts.cache;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.AccountsConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reloads what the agent keeps of the IAM server's configuration ({@code /iamclearcache?iamclearagentcache=true}).
 */
public class AgentCacheReloader {

    private static final Logger LOGGER = Logger.getLogger(AgentCacheReloader.class.getName());

    /** The named configuration constants are read again on their next use. */
    public static void initAgentCacheConstants() {
        AccountsConfiguration.clearConstantValues();
    }

    /** Fetches the configuration values from the IAM server again; on failure the old ones stay. */
    public static void initAgentAccountsConfigurations() {
        try {
            AccountsConfiguration.reloadConfigurations();
        } catch (IAMException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Unable to reload the configuration values from the IAM server", e);
        }
    }
}
