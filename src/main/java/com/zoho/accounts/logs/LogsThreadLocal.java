/*
 * Each thread holds one map of log keys that the setters fill during a request, and a later setter
 * overwrites the same key. clear() drops the map; on a pooled thread it is needed before reuse so
 * values do not carry into the next request.
 */
package com.zoho.accounts.logs;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread details of the current request for the service's logs.
 */
public class LogsThreadLocal {

    /**
     * A fresh empty map is made on first use and again after clear().
     */
    private static final ThreadLocal<Map<String, String>> INFO = ThreadLocal.withInitial(HashMap::new);

    public static void setUserInfo(String hashedTicket, String zuid, String zoid) {
        Map<String, String> info = INFO.get();
        info.put("TICKET", hashedTicket);
        info.put("ZUID", zuid);
        info.put("ZOID", zoid);
    }

    public static void setAppAccountInfo(String hashedTicket, String zid) {
        Map<String, String> info = INFO.get();
        info.put("TICKET", hashedTicket);
        info.put("ZID", zid);
    }

    public static void setZUID(String zuid) {
        INFO.get().put("ZUID", zuid);
    }

    public static void setCurrentOrgId(String orgId) {
        INFO.get().put("ORGID", orgId);
    }

    public static void setOAuthClientZID(String clientZid) {
        INFO.get().put("CLIENTZID", clientZid);
    }

    public static void clear() {
        INFO.remove();
    }
}
