/*
 * Base hooks that subclasses override; one default throws, one does nothing, scope handling passes
 * input through, and the JSON hooks return null.
 */
package com.adventnet.iam;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class  OAuthServiceHandler
{
    /**
     * Throws by default, so any subclass whose callers reach this must override it.
     */
    public JSONArray getAvailableOrgs(String serviceName, String zuid, JSONArray orgsPossible) throws IAMException
    {
        throw new IAMException("need to implement");
    }

    public void handleTokenStatus(String handShakeId, boolean isActivated, String orgId) throws IAMException {};

    /**
     * Returns the same array reference it was given.
     */
    public String[] handleCustomOAuthScope(String[] scopesList) throws IAMException {
        return scopesList;
    }

    public JSONObject getApplicationBasedContext(String zuid, String clientId, String launchParameter) throws IAMException {
        return null;
    }

    /**
     * This method and the ID-token claims hook declare no IAMException, so overrides cannot throw
     * it as a checked exception.
     */
    public JSONObject getExtraClaimsForAccessToken(String launch, String clientId, String zuid) {
        return null;
    }

    public JSONObject getExtraClaimsForIDToken(String zuid) {
        return null;
    }
}
