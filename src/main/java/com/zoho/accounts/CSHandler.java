package com.zoho.accounts;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.ServiceOrg;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * The service's side of org (app account / service org) handling and cross-service requests, named by
 * the provider's CS handler property and created through its public no-argument constructor.
 * The methods with a body are optional: their default is what the agent does without the feature.
 */
public abstract class CSHandler {

    /** Called when the current app account was set from a freshly validated credential. */
    public abstract void handleAppAccount(AppAccount appAccount, HttpServletRequest request, HttpServletResponse response) throws IAMException;

    /** The ZAAID the request works in, chosen from the user's app accounts. */
    public abstract String getCurrentAppAccount(HttpServletRequest request, AppAccount[] appAccounts, String zuid, String defaultAppAccountID) throws IAMException;

    /** True when the request works in the user's own space rather than an app account. */
    public boolean isUserSpace(HttpServletRequest request, String zuid) throws IAMException {
        return false;
    }

    /** True when an org OAuth token's user should also become the current user. */
    public boolean getIsUserNeededForOrgOAuth(HttpServletRequest request) throws IAMException {
        return false;
    }

    /** The sub-scopes ({@code {"scopename": ..., "operation": ...}}) an {@code oauth-sub} rule needs for the zid. */
    public JSONArray getOAuthSubScope(String zid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        return null;
    }

    /** The value that identifies the org of an unauthenticated request, or null. */
    public String getUnAuthIdentificationParam(HttpServletRequest request) {
        return null;
    }

    public ServiceOrg getInternalServiceOrg(HttpServletRequest request, String identificationParam) {
        return null;
    }

    public AppAccount getInternalAppAccount(HttpServletRequest request, String identificationParam) {
        return null;
    }

    /** Serves a request under the cross-service URI prefix (see HandlerInvoker). */
    public void handleCrossServiceRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
