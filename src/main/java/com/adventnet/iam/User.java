package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A user as the IAM server reports it. Keys: ZUID, ZOID (-1 or absent: no org), LOGIN_NAME, ZAID
 * (portal id), IS_CLIENT_PORTAL_USER, IS_ORG_USER, REGISTERED_TIME (epoch millis) and EMAILS (a list
 * of {@link UserEmail} maps).
 */
public class User extends VO {

    public User(Map<String, Object> map) {
        super(map);
    }

    public long getZUID() {
        return getLong(data, "ZUID", -1);
    }

    /** The ZUID as a String, or null when absent. */
    public String getZuid() {
        return data.get("ZUID") == null ? null : String.valueOf(getZUID());
    }

    public long getZOID() {
        return getLong(data, "ZOID", -1);
    }

    /** The ZOID as a String, or null when the user has no org. */
    public String getZoid() {
        long zoid = getZOID();
        return zoid == -1 ? null : String.valueOf(zoid);
    }

    public String getLoginName() {
        return getString("LOGIN_NAME");
    }

    public String getZaid() {
        return getString("ZAID");
    }

    public boolean isClientPortalUser() {
        return getBooleanValue(data, "IS_CLIENT_PORTAL_USER", false);
    }

    public boolean isOrgUser() {
        return getBooleanValue(data, "IS_ORG_USER", false);
    }

    public long getRegisteredTime() {
        return getLong(data, "REGISTERED_TIME", -1);
    }

    /** The user's emails, or null when the map has none. */
    public List<UserEmail> getEmails() {
        List<Map<String, Object>> maps = getMapList("EMAILS");
        if (maps == null) {
            return null;
        }
        List<UserEmail> emails = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            emails.add(new UserEmail(m));
        }
        return emails;
    }
}
