package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;

/**
 * Tickets, passwords and reauthentication tokens, checked by the IAM server. Reached through
 * {@link IAMProxy#getAuthAPI()} and {@link IAMProxy#getAuthAPI(String)}.
 */
public interface AuthAPI {

    /** The ticket's user with its accessed IP and API service ticket, or null. */
    Ticket validate(String ticket, String serviceName, String serviceDomain, String ipAddress, String userAgent, boolean isClientUser, String zaid, String mdmToken) throws IAMException;

    /** {@code <zaid>:<zuid>:<token>:<remember 0|1>}; each temp ticket is good for one use. */
    String validateTokenPairTempTicket(String tempTicket, String serverName) throws IAMException;

    Ticket validateClientTokenAndGetTicket(String wmsToken, String serviceName, String domain, String ipAddress, String portalId) throws IAMException;

    String generateClientToken(User user, String currentTicket, String serviceName, String domain, String ipAddress) throws IAMException;

    /** The value of the reauth cookie for a temporary reauth token. */
    String validateReAuthTempToken(String reauthToken, String serviceUrl) throws IAMException;

    /** Null when the reauth cookie's token is not usable. */
    AccountsProto.Account.User.AuthToken validateReAuthToken(String cookieValue) throws IAMException;

    void deleteTicket(String ticket) throws IAMException;

    /** The user of an ISC ticket (internal) or API authtoken valid for the scope, with its roles and domain. */
    Ticket validateISCTicket(String ticket, long zuid, String serviceName, String scope, boolean isInternalAccessOnly, String ipAddress) throws IAMException;

    boolean authenticate(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException;

    /** The user when the password is right, null when there is no such user. */
    User authenticateV1(String emailId, String password, String serviceName, String ipAddress, String userAgent, boolean isMailClient) throws IAMException;

    void auditPasswordVerifySuccess(String emailId, long zuid, String serviceName, String ipAddress, String userAgent, long timeMillis) throws IAMException;
}
