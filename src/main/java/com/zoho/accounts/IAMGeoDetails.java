package com.zoho.accounts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Geo details the agent keeps per IP address.
 */
public class IAMGeoDetails {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void clearCache() {
        CACHE.clear();
    }
}
