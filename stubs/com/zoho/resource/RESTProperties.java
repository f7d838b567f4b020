// Stand-in for the resource framework's REST server registry: module name to server URL (names ignore case).
package com.zoho.resource;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RESTProperties {

    private static final Map<String, String> SERVERS = new ConcurrentHashMap<String, String>();

    public static void init(String module, String serverUrl) {
        SERVERS.put(module.toLowerCase(Locale.ROOT), serverUrl);
    }

    public static String get(String module) {
        return SERVERS.get(module.toLowerCase(Locale.ROOT));
    }
}
