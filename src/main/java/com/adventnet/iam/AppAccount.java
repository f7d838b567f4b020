package com.adventnet.iam;

import java.util.Map;

/**
 * An app account (an organization of the service). Keys: ZAAID and ACCOUNT_STATUS (1 = active).
 */
public class AppAccount extends VO {

    public AppAccount(Map<String, Object> map) {
        super(map);
    }

    public long getZAAID() {
        return getLong(data, "ZAAID", -1);
    }

    /** The ZAAID as a String, or null when absent. */
    public String getZaaid() {
        return data.get("ZAAID") == null ? null : String.valueOf(getZAAID());
    }

    public int getAccountStatus() {
        return getInteger(data, "ACCOUNT_STATUS", -1);
    }
}
