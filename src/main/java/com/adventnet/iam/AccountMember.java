package com.adventnet.iam;

import java.util.Map;

/**
 * A user's membership in an app account. Keys: ZAAID, ZUID, IS_ACTIVE and ROLE (the member's role
 * name).
 */
public class AccountMember extends VO {

    public AccountMember(Map<String, Object> map) {
        super(map);
    }

    public boolean isActive() {
        return getBooleanValue(data, "IS_ACTIVE", false);
    }

    public String getRole() {
        return getString("ROLE");
    }
}
