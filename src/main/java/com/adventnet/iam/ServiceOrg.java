package com.adventnet.iam;

import java.util.List;
import java.util.Map;

/**
 * A service org. Keys: ZSOID, ORG_TYPE, IS_ENABLED and DOMAINS (a list of {@link ServiceOrgDomain}
 * maps, each with DOMAIN_NAME and IS_VERIFIED).
 */
public class ServiceOrg extends VO {

    public ServiceOrg(Map<String, Object> map) {
        super(map);
    }

    public long getZSOID() {
        return getLong(data, "ZSOID", -1);
    }

    /** The ZSOID as a String, or null when absent. */
    public String getZsoid() {
        return data.get("ZSOID") == null ? null : String.valueOf(getZSOID());
    }

    public int getOrgType() {
        return getInteger(data, "ORG_TYPE", -1);
    }

    public boolean isEnabled() {
        return getBooleanValue(data, "IS_ENABLED", false);
    }

    /** The org's entry for the host (compared ignoring case), or null. */
    public ServiceOrgDomain getDomain(String host) {
        List<Map<String, Object>> domains = getMapList("DOMAINS");
        if (domains == null || host == null) {
            return null;
        }
        for (Map<String, Object> m : domains) {
            Object name = m.get("DOMAIN_NAME");
            if (name != null && host.equalsIgnoreCase(name.toString())) {
                return new ServiceOrgDomain(m);
            }
        }
        return null;
    }
}
