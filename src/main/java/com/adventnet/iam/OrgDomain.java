package com.adventnet.iam;

import java.util.Map;

/**
 * A domain of an org. Keys: DOMAIN_NAME and IS_VERIFIED.
 */
public class OrgDomain extends VO {

    public OrgDomain(Map<String, Object> map) {
        super(map);
    }

    public String getDomainName() {
        return getString("DOMAIN_NAME");
    }

    public boolean isVerified() {
        return getBooleanValue(data, "IS_VERIFIED", false);
    }
}
