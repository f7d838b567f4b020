package com.adventnet.iam;

import java.util.Map;

/**
 * A service registered in the IAM server. Keys: SERVICE_NAME, WEB_URL, PUBLIC_KEY,
 * SERVICE_ORG_TYPE and APP_ACCOUNT_ORG_TYPE (-1 when the service has none), IS_SINGLE_SERVICE_ORG.
 */
public class Service extends VO {

    public Service(Map<String, Object> map) {
        super(map);
    }

    public String getServiceName() {
        return getString("SERVICE_NAME");
    }

    public String getWebUrl() {
        return getString("WEB_URL");
    }

    public String getPublicKey() {
        return getString("PUBLIC_KEY");
    }

    public int getServiceOrgType() {
        return getInteger(data, "SERVICE_ORG_TYPE", -1);
    }

    public int getAppAccountOrgType() {
        return getInteger(data, "APP_ACCOUNT_ORG_TYPE", -1);
    }

    public boolean isSingleServiceOrg() {
        return getBoolean(data, "IS_SINGLE_SERVICE_ORG", false);
    }
}
