package com.adventnet.iam;

import java.util.Map;

/**
 * A domain of a service org. Keys: DOMAIN_NAME and IS_VERIFIED.
 */
public class ServiceOrgDomain extends VO {

    public ServiceOrgDomain(Map<String, Object> map) {
        super(map);
    }

    public boolean isVerified() {
        return getBooleanValue(data, "IS_VERIFIED", false);
    }
}
