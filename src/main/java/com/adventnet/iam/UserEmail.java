package com.adventnet.iam;

import java.util.Map;

/**
 * One address of a user. Keys: EMAIL_ID and IS_EMAIL_ID (false when the entry is not an email
 * address, e.g. a mobile number used as login).
 */
public class UserEmail extends VO {

    public UserEmail(Map<String, Object> map) {
        super(map);
    }

    public String getEmailId() {
        return getString("EMAIL_ID");
    }

    public boolean isEmailId() {
        return getBooleanValue(data, "IS_EMAIL_ID", false);
    }
}
