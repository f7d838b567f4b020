package com.zoho.accounts;

/**
 * Geo details of IP addresses; the agent keeps none.
 */
public class IAMGeoDetails {

    /** The agent keeps no geo details, so there is nothing to clear. */
    public static void clearCache() {
    }
}
