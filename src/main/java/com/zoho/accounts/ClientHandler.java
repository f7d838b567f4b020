package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.IAMFilterConfigurations;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The service's side of client portals, named by the provider's client handler property
 * and created through its public no-argument constructor.
 */
public abstract class ClientHandler {

    protected Properties properties;

    /** Keeps the security properties. */
    public void init(Properties properties) {
        this.properties = properties;
    }

    /** The portal id (zaid or zaaid) the request is for, or null when it is not a portal request. */
    public abstract String getClientPortalZAID(HttpServletRequest request) throws IAMException;

    /** True for the portal's temporary-token URI (the portal sign-in comes back there with {@code zacode}). */
    public abstract boolean isTemporaryTokenUri(HttpServletRequest request);

    public abstract void handleClientLogout(HttpServletRequest request, HttpServletResponse response, String zaid) throws IOException;

    /** Redirects to the portal's sign-in page. */
    public abstract void handleClientLogin(HttpServletRequest request, HttpServletResponse response, String zaid) throws IOException;

    /** The portal user of an authtoken with the scope, or null when the token is not valid. */
    public abstract User getAuthTokenUser(String zaid, String authtoken, String serviceName, String scope, HttpServletRequest request) throws IAMException;

    /** The principal of a portal request (org and user may be null), or null. */
    public abstract String getZid(HttpServletRequest request, Org org, User user);

    /** Called when a portal user's ticket was freshly validated. */
    public abstract void handleClientUser(Org org, User user, HttpServletRequest request) throws IAMException;

    /** The org type of the portal's app accounts, -1 when not configured. */
    public abstract int getOrgType(IAMFilterConfigurations filterConfig, HttpServletRequest request) throws IAMException;
}
