/*
 * Keeps each account's integrations in nested concurrent maps that integrations(zid) creates on
 * first use. enableIntegration numbers integrations from one process-wide counter, so ids are
 * unique across all accounts but start again at 1 when the class is loaded again. All other
 * methods read or remove by zid and id.
 */
package example;

import com.zoho.zohoone.ZOIntegrationHandler;
import com.zoho.zohoone.ZohoOneException;
import com.zoho.zohoone.ZohoOneURI;
import com.zoho.zohoone.dashboard.Widget;
import com.zoho.zohoone.vo.ZohoOneUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integrations kept in memory ({@link #INTEGRATIONS}: zid to integrated id to the integration data).
 * Widgets: type {@code summary} shows the account's integrations; every other type is declined.
 */
public class ExampleIntegrationHandler extends ZOIntegrationHandler {

    static final Map<Long, Map<String, JSONObject>> INTEGRATIONS = new ConcurrentHashMap<Long, Map<String, JSONObject>>();
    /**
     * Starts at 0, so the first integration gets id "1".
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();

    private static Map<String, JSONObject> integrations(long zid) {
        // computeIfAbsent is atomic, and even a read for an unknown zid leaves an empty map behind
        // for it.
        return INTEGRATIONS.computeIfAbsent(zid, k -> new ConcurrentHashMap<String, JSONObject>());
    }

    @Override
    public JSONObject enableIntegration(ZohoOneURI zohoOneURI, long zid, JSONObject integrationData) throws ZohoOneException {
        String id = String.valueOf(NEXT_ID.incrementAndGet());
        // putOpt skips null data, so an integration enabled without data has no integration_data
        // key.
        JSONObject integration = new JSONObject().put("integrated_id", id).put("zid", zid).putOpt("integration_data", integrationData);
        integrations(zid).put(id, integration);
        return integration;
    }

    @Override
    public JSONObject disableIntegration(ZohoOneURI zohoOneURI, long zid, String integrationId, JSONObject params) throws ZohoOneException {
        // Removing an unknown id changes nothing, yet the same success message is returned.
        integrations(zid).remove(integrationId);
        return new JSONObject().put("message", "Integration " + integrationId + " disabled");
    }

    /** The integration named by {@code integrated_id} in params, or all of the account's. */
    @Override
    public JSONObject getIntegrationInfo(ZohoOneURI zohoOneURI, long zid, String fetchOption, JSONObject params) throws ZohoOneException {
        // optString with a null default gives null when the key is absent, which selects the
        // listing of all integrations below.
        String id = params != null ? params.optString("integrated_id", null) : null;
        if (id != null) {
            JSONObject integration = integrations(zid).get(id);
            if (integration == null) {
                // An id that is given but unknown is an error rather than a null answer.
                throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
            }
            return integration;
        }
        return getExistingIntegratedDetails(zohoOneURI, zid, params);
    }

    @Override
    public JSONObject getExistingIntegratedDetails(ZohoOneURI zohoOneURI, long zid, JSONObject params) throws ZohoOneException {
        // Built from the live values; iteration order of a ConcurrentHashMap is not defined, so
        // the order of the array is not either.
        return new JSONObject().put("integrations", new JSONArray(integrations(zid).values()));
    }

    @Override
    public boolean isIntegrationEnabled(ZohoOneURI zohoOneURI, long zid, String integrationId, JSONObject params) throws ZohoOneException {
        return integrations(zid).containsKey(integrationId);
    }

    @Override
    public Widget getWidgetInfo(ZohoOneURI zohoOneURI, ZohoOneUser zoUser, long zid, JSONObject params) throws ZohoOneException {
        if (!"summary".equals(zohoOneURI.getWidgetType())) {
            // Returning null is how every widget type other than summary is declined.
            return null;
        }
        // A zuid of -1 marks a widget request that has no user.
        return new Widget("Integrations", new JSONObject().put("count", integrations(zid).size()).put("zuid", zoUser != null ? zoUser.getZuid() : -1));
    }
}
