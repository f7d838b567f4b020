package com.zoho.zohoone;

import com.zoho.zohoone.dashboard.Widget;
import com.zoho.zohoone.vo.ZohoOneUser;

import org.json.JSONObject;

/**
 * Per-product integration contract for a Zoho One organization. ZOIntegrationRequestProcessor
 * routes each action and operation to one of these methods, and failures are reported as
 * ZohoOneException.
 */
public abstract class ZOIntegrationHandler {
    
    /**
     * Enable Product's Integration for a Zoho One Organization
     *
     * @param zohoOneURI
     * @param zid  Zoho One Organization id
     * @param integrationData  Organization Info  Data
     * @return integration info
     * @throws ZohoOneException
     */
    public abstract JSONObject enableIntegration(ZohoOneURI zohoOneURI, long zid, JSONObject integrationData) throws ZohoOneException;
    
    /**
     * Disable Product's Integration for a Zoho One Organization
     *
     * @param zohoOneURI
     * @param zid Zoho One Organization id
     * @param integrationId integration Id
     * @param params To handle Product specific parameters
     * @return success message
     * @throws ZohoOneException
     */
    public abstract JSONObject disableIntegration(ZohoOneURI zohoOneURI, long zid, String integrationId, JSONObject params) throws ZohoOneException;
    
    /**
     *
     * @param zohoOneURI
     * @param zid The Key Id of the Zoho One Organization in Product
     * @param fetchOption
     * @param params To handle Product specific parameters
     * @throws ZohoOneException
     */
    public abstract JSONObject getIntegrationInfo(ZohoOneURI zohoOneURI, long zid, String fetchOption, JSONObject params) throws ZohoOneException;
    
    /**
     * Update Integration Info To Product
     *
     * @param zohoOneURI
     * @param zid Zoho One Organization id
     * @param action alerts, config, etc
     * @param actionId
     * @param dataJson
     * @param params To handle Product specific parameters
     * @throws ZohoOneException
     */
    public JSONObject updateIntegrationInfo(ZohoOneURI zohoOneURI, long zid, String action, String actionId, JSONObject dataJson, JSONObject params) throws ZohoOneException {
        // Optional for products. Unless a product overrides it, INTEGRATION_INFO CREATE requests
        // are rejected with UNSUPPORTED_OPERATION.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }
    
    /**
     * @param zohoOneURI
     * @param zid
     * @param params To handle Product specific parameters
     * @throws com.zoho.zohoone.ZohoOneException
     */
    public abstract JSONObject getExistingIntegratedDetails(ZohoOneURI zohoOneURI, long zid, JSONObject params) throws ZohoOneException;
    
    /**
     * @param zohoOneURI
     * @param zid
     * @param integrationId
     * @param params To handle Product specific parameters
     * @throws com.zoho.zohoone.ZohoOneException
     */
    public abstract boolean isIntegrationEnabled(ZohoOneURI zohoOneURI, long zid, String integrationId, JSONObject params) throws ZohoOneException;
    
    /**
     * Called once per requested widget. A result that IAMUtil.isValid rejects leaves that widget
     * out of the response. A thrown exception becomes an error entry with result false instead of
     * failing the whole batch.
     */
    public abstract Widget getWidgetInfo(ZohoOneURI zohoOneURI, ZohoOneUser zoUser, long zid, JSONObject params) throws ZohoOneException;
}
