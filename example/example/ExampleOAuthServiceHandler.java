/*
 * Answers OAuth server callbacks from ExampleIAMHandler's static USERS and ORGS maps plus its own
 * TOKEN_STATUS map. Nothing is stored elsewhere, so a user or org counts as known only after
 * ExampleIAMHandler has seen it in this process.
 */
package example;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.OAuthServiceHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Claims from what the example remembers: the email of a user seen by {@link ExampleIAMHandler}; the
 * orgs it may grant are the service orgs it has seen; token statuses are kept by handshake id.
 */
public class ExampleOAuthServiceHandler extends OAuthServiceHandler {

    static final Map<String, JSONObject> TOKEN_STATUS = new ConcurrentHashMap<String, JSONObject>();

    @Override
    public JSONArray getAvailableOrgs(String serviceName, String zuid, JSONArray orgsPossible) throws IAMException {
        JSONArray available = new JSONArray();
        // Matches on each element's string form but copies the original element, keeping the input
        // order and skipping orgs not seen.
        for (int i = 0; i < orgsPossible.length(); i++) {
            if (ExampleIAMHandler.ORGS.containsKey(orgsPossible.optString(i))) {
                available.put(orgsPossible.get(i));
            }
        }
        return available;
    }

    @Override
    public void handleTokenStatus(String handShakeId, boolean isActivated, String orgId) throws IAMException {
        // A later status for the same handshake id replaces the earlier one; a null orgId is left
        // out by putOpt.
        TOKEN_STATUS.put(handShakeId, new JSONObject().put("activated", isActivated).putOpt("orgid", orgId));
    }

    @Override
    public JSONObject getApplicationBasedContext(String zuid, String clientId, String launchParameter) throws IAMException {
        return new JSONObject().putOpt("zuid", zuid).putOpt("client_id", clientId).putOpt("launch", launchParameter);
    }

    @Override
    public JSONObject getExtraClaimsForAccessToken(String launch, String clientId, String zuid) {
        // The null check is needed because ConcurrentHashMap.containsKey(null) throws
        // NullPointerException.
        return new JSONObject().putOpt("launch", launch).put("known_user", zuid != null && ExampleIAMHandler.USERS.containsKey(zuid));
    }

    @Override
    public JSONObject getExtraClaimsForIDToken(String zuid) {
        // A user stored without an email yields "", while an unknown user yields null, which
        // putOpt leaves out, giving an empty object.
        return new JSONObject().putOpt("email", zuid != null ? ExampleIAMHandler.USERS.get(zuid) : null);
    }
}
