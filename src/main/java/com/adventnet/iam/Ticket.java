package com.adventnet.iam;

import java.util.Map;

/**
 * A validated sign-in ticket: the user's keys plus TICKET, API_SERVICE_TICKET, ROLES, DOMAIN,
 * VALID_MDM_TOKEN, ACCESSED_IP (the IP the server saw for the ticket), CREATED_TIME (epoch millis).
 * The agent itself adds VALIDATED_TIME and IS_VALIDATED_FROM_REMOTE (absent: true, a ticket fresh from the server).
 */
public class Ticket extends User {

    public Ticket(Map<String, Object> map) {
        super(map);
    }

    public String getTicket() {
        return getString("TICKET");
    }

    public String getAPIServiceTicket() {
        return getString("API_SERVICE_TICKET");
    }

    public String getRoles() {
        return getString("ROLES");
    }

    public String getDomain() {
        return getString("DOMAIN");
    }

    public String getValidMDMToken() {
        return getString("VALID_MDM_TOKEN");
    }

    public String getAccessedIp() {
        return getString("ACCESSED_IP");
    }

    public long getCreatedTime() {
        return getLong(data, "CREATED_TIME", -1);
    }

    public long getValidatedTime() {
        return getLong(data, "VALIDATED_TIME", 0);
    }

    public void setValidatedTime(long validatedTime) {
        data.put("VALIDATED_TIME", validatedTime);
    }

    public boolean isValidatedFromRemote() {
        return getBooleanValue(data, "IS_VALIDATED_FROM_REMOTE", true);
    }

    public void setIsValidatedFromRemote(boolean validatedFromRemote) {
        data.put("IS_VALIDATED_FROM_REMOTE", validatedFromRemote);
    }
}
