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


    public String getWebUrl() {
        return getString("WEB_URL");
    }

    public String getPublicKey() {
        return getString("PUBLIC_KEY");
    }
}
