/*
 * Routes a Zoho One integration request to the matching ZOIntegrationHandler call and returns its
 * result. processZohoOneRequest checks the user's permission, checks that the referenced
 * integration is enabled when the action needs an id, and then picks a handle method by action.
 * Each handle method picks a handler call by operation and throws UNSUPPORTED_OPERATION for any
 * other, except the widget path, which returns null instead. Widget requests may carry one widget
 * object or an array, and each widget is fetched separately so that one failing widget becomes an
 * error entry instead of failing the whole request.
 */
package com.zoho.zohoone;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.ActionRule;
import com.zoho.zohoone.dashboard.Widget;
import com.zoho.zohoone.vo.ZohoOneOrg;
import com.zoho.zohoone.vo.ZohoOneUser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZOIntegrationRequestProcessor {

    private static final Logger LOGGER = Logger.getLogger(ZOIntegrationRequestProcessor.class.getName());

    /**
     * Steps run in a fixed order: permission check, then the integration id check, then dispatch
     * by action. data is empty when jsonData has no "data" object.
     */
    public static Object processZohoOneRequest(ZOIntegrationHandler zoIntegHandler, ZohoOneHandler zoHandler, HttpServletRequest request, HttpServletResponse response,long zid,int orgType,ActionRule rule, ZohoOneUtil.Action action, ZohoOneUtil.Operation operation, JSONObject jsonData, boolean isAuthRequired) throws Exception {
        JSONObject data = jsonData.optJSONObject("data", new JSONObject());
        ZohoOneOrg currentZOOrg = ZohoOneUtil.getOneHandlerRequestBundleOrg();
        // When action.isWidget() is true, non-admin users may pass the permission check.
        boolean isAllowNonAdmin = action.isWidget();
        if ( isAuthRequired && !ZohoOneUtil.isUserAllowed(zoHandler, currentZOOrg, ZohoOneUtil.Module.INTEGHANDLER, orgType, zid, isAllowNonAdmin, false )) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.FORBIDDEN);
        }

        boolean isIntegIdRequired = isIntegrationIdRequired(action, operation);
        // optString gives "" when integrated_id is absent, so a missing id reaches
        // isIntegrationEnabled as an empty string rather than null.
        String integratedId = isIntegIdRequired ? data.optString("integrated_id") : null;
        ZohoOneURI uri = new ZohoOneURI(request);
        // The enabled check passes null params to the handler.
        if (isIntegIdRequired && !zoIntegHandler.isIntegrationEnabled(uri, zid, integratedId, null)) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
        }
        Object responseData = null;
        switch (action) {
            case INTEGRATION :
                responseData = handleIntegration(uri, zoIntegHandler, zid, integratedId, data, operation);
                break;
            case INTEGRATION_INFO :
                responseData = handleIntegrationInfo(uri, zoIntegHandler, zid, integratedId, data, operation);
                break;
            case EXISTING_INTEGRATION_DETAILS :
                responseData = handleExistingIntegrationDetails(uri, zoIntegHandler, zid, data, operation);
                break;
            case WIDGET:
                responseData = handleWidgetRequest(zoIntegHandler, request, zid, data, operation);
                break;
            default :
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
        return responseData;
    }

    /**
     * True for deleting an integration and for every integration-info operation; creating an
     * integration, reading existing details and widgets need no id.
     */
    public static boolean isIntegrationIdRequired(ZohoOneUtil.Action action, ZohoOneUtil.Operation operation) throws ZohoOneException {
        return (action == ZohoOneUtil.Action.INTEGRATION && operation == ZohoOneUtil.Operation.DELETE) || action == ZohoOneUtil.Action.INTEGRATION_INFO;
    }

    public static JSONObject handleIntegration(ZohoOneURI zohoOneURI, ZOIntegrationHandler zoIntegHandler, long zid, String integratedId, JSONObject data, ZohoOneUtil.Operation operation) throws ZohoOneException {
        if (operation == ZohoOneUtil.Operation.CREATE) {
            // integration_data and params are read with optJSONObject, so the handler gets null
            // when they are absent or not JSON objects.
            return zoIntegHandler.enableIntegration(zohoOneURI, zid, data.optJSONObject("integration_data"));
        }
        else if (operation == ZohoOneUtil.Operation.DELETE) {
            return zoIntegHandler.disableIntegration(zohoOneURI, zid, integratedId, data.optJSONObject("params"));
        }
        else {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }
    
    /**
     * Returns null for any operation but READ, for empty data, and when no widget yields a result;
     * otherwise it returns a JSON array of per-widget results.
     */
    public static JSONArray handleWidgetRequest(ZOIntegrationHandler zoIntegHandler,HttpServletRequest request,long zoId,JSONObject data,ZohoOneUtil.Operation operation) throws ZohoOneException{
        ZohoOneUser zoUser = ZohoOneUtil.getCurrentZohoOneUser();
        if (operation == ZohoOneUtil.Operation.READ) {
            if (data == null || data.length() < 1 || !data.has("widgets")) {
                return null;
            }
            JSONArray widgetsDataArr = null;
            // optJSONArray returns null when "widgets" is an object, which sends the request to
            // the single-widget branch. An empty array also lands there, where optJSONObject gives
            // null and the method returns null.
            JSONArray widgetRequestArr = data.optJSONArray("widgets");
            JSONObject paramsJSON = data.optJSONObject("params");
            if (widgetRequestArr != null && widgetRequestArr.length() > 0 ) {
                for (int i = 0; i < widgetRequestArr.length(); i++) {
                    JSONObject widgetsRequestJson = widgetRequestArr.optJSONObject(i);
                    // Non-object array entries are skipped, as are widgets the handler reports as
                    // invalid. The array is created lazily, so a list where every entry is skipped
                    // yields null rather than an empty array.
                    JSONObject widgetsDataJSON = widgetsRequestJson == null ? null : getWidgetInfo(zoIntegHandler, zoUser,request,zoId, widgetsRequestJson, paramsJSON);
                    if (widgetsDataJSON != null) {
                        if(widgetsDataArr == null) {
                            widgetsDataArr = new JSONArray();
                        }
                        widgetsDataArr.put(widgetsDataJSON);
                    }
                }
            }
            else {
                JSONObject widgetsInfoJSON = data.optJSONObject("widgets");
                JSONObject widgetDataJSON = widgetsInfoJSON == null ? null : getWidgetInfo(zoIntegHandler, zoUser,request,zoId, widgetsInfoJSON, paramsJSON);
                if (widgetDataJSON == null){
                    return null;
                }
                widgetsDataArr = new JSONArray();
                widgetsDataArr.put(widgetDataJSON);
            }
            return widgetsDataArr;
        }
        else {
            return null;
        }
    }
    
    public static JSONObject getWidgetInfo(ZOIntegrationHandler zoIntegHandler,ZohoOneUser zoUser, HttpServletRequest request, long zoId, JSONObject widgetsInfoJSON, JSONObject params) throws ZohoOneException {
        // widget_action becomes the key of the result, and together with widget_type it builds the
        // URI handed to the handler and to toJSONObject.
        String widgetAction = widgetsInfoJSON.optString("widget_action");
        ZohoOneURI uri = new ZohoOneURI(request, widgetAction, widgetsInfoJSON.optString("widget_type"));
        JSONObject widgetsJSON = new JSONObject();
        Widget widget = null;
        try {
            widget = zoIntegHandler.getWidgetInfo(uri, zoUser, zoId, params);
            if(!IAMUtil.isValid(widget)){
                return null;
            }
            // A success looks like {"<widget_action>": {...widget fields, "result": true}}; for
            // widget_action "stats" the caller gets {"stats": {..., "result": true}}.
            JSONObject finalJson = widget.toJSONObject(uri);
            finalJson.putOpt("result", true);
            widgetsJSON.putOpt(widgetAction, finalJson);
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
            // A failure is reported at the top level, not under the widget_action key; for
            // example, a non-ZohoOneException gives {"result": false, "error_code":
            // "UNKNOWN_ERROR"}.
            widgetsJSON.putOpt("result", false);
            if (e instanceof ZohoOneException) {
                ZohoOneException zex = (ZohoOneException) e;
                widgetsJSON.putOpt("error_code", zex.getErrorCode().name());
                if (zex.getErrorMessage() != null) {
                    widgetsJSON.putOpt("error_message", zex.getErrorMessage());
                }
                if (zex.getCustomErrorCode() != null) {
                    widgetsJSON.putOpt("custom_error_code", zex.getCustomErrorCode());
                }
            }
            else {
                widgetsJSON.putOpt("error_code", ZohoOneException.ErrorCode.UNKNOWN_ERROR.name());
            }
        }
        return widgetsJSON;
    }

    public static JSONObject handleIntegrationInfo(ZohoOneURI zohoOneURI, ZOIntegrationHandler zoIntegHandler, long zid, String integrationId, JSONObject data, ZohoOneUtil.Operation operation) throws ZohoOneException {
        if (operation == ZohoOneUtil.Operation.READ) {
            // Reading with empty data returns null without calling the handler; otherwise action
            // and params are taken from data.
            if (data.length() < 1) {
                return null;
            }
            return zoIntegHandler.getIntegrationInfo(zohoOneURI, zid, data.optString("action"), data.optJSONObject("params"));
        }
        else if (operation == ZohoOneUtil.Operation.CREATE) {
            // The base ZOIntegrationHandler.updateIntegrationInfo throws UNSUPPORTED_OPERATION, so
            // this succeeds only for handlers that override it.
            return zoIntegHandler.updateIntegrationInfo(zohoOneURI, zid, data.optString("action"), data.optString("action_id"), data.optJSONObject("integration_info"), data.optJSONObject("params"));
        }
        else {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }

    public static JSONObject handleExistingIntegrationDetails(ZohoOneURI zohoOneURI, ZOIntegrationHandler zoIntegHandler, long zid, JSONObject data, ZohoOneUtil.Operation operation) throws ZohoOneException {
        if (operation == ZohoOneUtil.Operation.READ) {
            // Only READ is supported, and params may be null when data has no "params" object.
            return zoIntegHandler.getExistingIntegratedDetails(zohoOneURI, zid, data.optJSONObject("params"));
        }
        else {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }

}
