package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A validated OAuth token or API key. Keys: AUTH_TOKEN, USER_ZID (id of the user or org owning the
 * token), ZID_TYPE (a {@link ZIDType} name), CLIENT_ZID, CLIENT_TYPE, ROLE_STRING, ORG_USER_ZID,
 * ORG_USER_ZID_TYPE (a {@link ZIDType} name), TRUSTED_JS_DOMAINS and SCOPES (lists of Strings), and the
 * nested maps USER ({@link User}), APP_ACCOUNT ({@link AppAccount}) and SERVICE_ORG
 * ({@link ServiceOrg}).
 */
public class OAuthToken extends VO {

    public enum ZIDType {
        USER,
        SERVICEORG,
        APPACCOUNT
    }

    public OAuthToken(Map<String, Object> map) {
        super(map);
    }

    public String getAuthToken() {
        return getString("AUTH_TOKEN");
    }

    public String getUserZID() {
        return getString("USER_ZID");
    }

    public ZIDType getZIDType() {
        return zidType("ZID_TYPE");
    }

    public String getClientZID() {
        return getString("CLIENT_ZID");
    }

    public int getClientType() {
        return getInteger(data, "CLIENT_TYPE", -1);
    }

    public String getRoleString() {
        return getString("ROLE_STRING");
    }

    public String getOrgUserZid() {
        return getString("ORG_USER_ZID");
    }

    public ZIDType getOrgUserZidType() {
        return zidType("ORG_USER_ZID_TYPE");
    }

    /** The JS origins a browser client may call from, or null. */
    public List<String> getTrustedJSDomains() {
        Object value = data.get("TRUSTED_JS_DOMAINS");
        if (!(value instanceof List)) {
            return null;
        }
        List<String> domains = new ArrayList<>();
        for (Object o : (List<?>) value) {
            domains.add(String.valueOf(o));
        }
        return domains;
    }

    /** The token's scopes (key SCOPES, a list of Strings), or null. */
    public List<String> getScopes() {
        Object value = data.get("SCOPES");
        return value instanceof List ? ((List<?>) value).stream().map(String::valueOf).collect(java.util.stream.Collectors.toList()) : null;
    }

    public User getUser() {
        Map<String, Object> m = getMap("USER");
        return m == null ? null : new User(m);
    }

    public AppAccount getAppAccount() {
        Map<String, Object> m = getMap("APP_ACCOUNT");
        return m == null ? null : new AppAccount(m);
    }

    public ServiceOrg getServiceOrg() {
        Map<String, Object> m = getMap("SERVICE_ORG");
        return m == null ? null : new ServiceOrg(m);
    }

    private ZIDType zidType(String key) {
        Object value = data.get(key);
        return value == null ? null : ZIDType.valueOf(value.toString());
    }
}
