package com.adventnet.iam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The service's hook for signed-in users, named by the security property {@code com.adventnet.iam.handler}
 * and created through its public no-argument constructor.
 */
public abstract class IAMHandler {

    /** Called when a ticket was freshly validated with the IAM server (not served from the agent's cache). */
    public abstract void handleUser(User user, HttpServletRequest request, HttpServletResponse response) throws IAMException;

    /** The ZSOID of the service org the request works in, chosen from the user's orgs; null for none. */
    public abstract String getCurrentServiceOrg(HttpServletRequest request, ServiceOrg[] serviceOrgs) throws IAMException;
}
