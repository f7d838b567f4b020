package com.zoho.zohoone;

import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes the {@link ZohoOneUtil.Module#HANDLER} actions to the {@link ZohoOneHandler}. The
 * arguments come from the request's {@code data} object; {@code plans_data} (an object) goes to
 * every method that takes plan data. Keys marked ? may be left out.
 * <pre>
 * ACCOUNT CREATE                      createAccount: account, additional_zuids?, additional_members? (arrays of member objects)
 * ACCOUNT UPDATE                      updateAccount: account
 * APPLICATIONS CREATE / DELETE        associateApplications: applications (array) / disassociateApplication: child_service_id, notify_store?
 * LOGO UPDATE / DELETE                updateLogo: logo_url / deleteLogo
 * APPLICATION_PROPERTIES READ/UPDATE  getApplicationProperties: actions (array) / updateApplicationProperties: action, properties
 * APPLICATION_SPECIFIC_FIELDS UPDATE  updateApplicationSpecificFields: action, fields
 * MEMBERS UPDATE / DELETE             updateMembers: members (array of member objects) / deleteMember: zuid
 * MEMBER_STATUS UPDATE                changeMemberStatus: zuids, status
 * OWNER UPDATE                        changeOwner: member
 * PENDING_MEMBER UPDATE               updatePendingMember: email_id, new_email_id, first_name?, member?
 * INVITATION READ / UPDATE / DELETE   isInvitedMember: email_id / confirmInvitation: zuid, email_id / deleteInvitation: email_id
 * INVITATION_STATUS UPDATE            changeInvitationStatus: email_ids, status
 * DOMAIN READ / UPDATE                isDomainExists / changeDomainName: domain_name
 * ACCOUNT_INFO READ / UPDATE          getAccountInfo: action? / updateAccountInfo: action?, info
 * MEMBERS_INFO READ / UPDATE          getMembersInfo: action?, zuids or email_ids / updateMembersInfo: action?, members_info (array of objects)
 * SUBSCRIPTION UPDATE                 handleSubscriptionChange: subscription_details (array)
 * USED_ACCOUNTS READ                  getUsedAccounts: zuids
 * INTEGRATION_DETAILS READ / UPDATE   getIntegrationDetails: action?, params? / updateIntegrationDetails: action?, integration_details (array), params?
 * SERVICE_MESSAGE CREATE              processServiceMessage: action?, message
 * NOTIFICATION CREATE                 handleNotification: action?, message
 * USERS_INFO UPDATE                   syncUsersInfo: users_info (array)
 * SERVICE_DETAILS READ                getServiceDetails: action?, params?
 * BUNDLE_INTEGRATION CREATE           enableBundleIntegration: bundle_integration_details
 * </pre>
 * Any other pair is UNSUPPORTED_OPERATION. ACCOUNT CREATE, DOMAIN READ, USED_ACCOUNTS READ and
 * SERVICE_DETAILS READ name no existing account, so any signed-in user may make them; the others
 * need a service admin of the account.
 */
public class ZohoOneRequestProcessor {

    private static final Set<String> ACCOUNTLESS_CALLS = Set.of("ACCOUNT:CREATE", "DOMAIN:READ", "USED_ACCOUNTS:READ", "SERVICE_DETAILS:READ");

    static Object processZohoOneRequest(ZohoOneHandler zoHandler, HttpServletRequest request, long zid, int orgType, ZohoOneUtil.Action action, ZohoOneUtil.Operation operation, JSONObject data, boolean isAuthRequired) throws ZohoOneException {
        String call = action + ":" + operation;
        if (isAuthRequired && !ZohoOneUtil.isUserAllowed(zoHandler, ZohoOneUtil.getOneHandlerRequestBundleOrg(), ZohoOneUtil.Module.HANDLER, orgType, zid, ACCOUNTLESS_CALLS.contains(call), false)) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.FORBIDDEN);
        }
        ZohoOneURI uri = new ZohoOneURI(request);
        JSONObject plansData = data.optJSONObject("plans_data");
        String actionName = data.optString("action", null);
        switch (call) {
            case "ACCOUNT:CREATE":
                return zoHandler.createAccount(uri, new ZohoOneAccount(data.getJSONObject("account")), toMembers(data.optJSONArray("additional_zuids")), toMembers(data.optJSONArray("additional_members")), plansData);
            case "ACCOUNT:UPDATE":
                return zoHandler.updateAccount(uri, zid, new ZohoOneAccount(data.getJSONObject("account")), plansData);
            case "APPLICATIONS:CREATE":
                return zoHandler.associateApplications(uri, zid, data.getJSONArray("applications"), plansData);
            case "APPLICATIONS:DELETE":
                return zoHandler.disassociateApplication(uri, zid, data.getLong("child_service_id"), data.optBoolean("notify_store"), plansData);
            case "LOGO:UPDATE":
                return zoHandler.updateLogo(uri, zid, data.getString("logo_url"), plansData);
            case "LOGO:DELETE":
                return zoHandler.deleteLogo(uri, zid, plansData);
            case "APPLICATION_PROPERTIES:READ":
                return zoHandler.getApplicationProperties(uri, zid, toStrings(data.getJSONArray("actions")), plansData);
            case "APPLICATION_PROPERTIES:UPDATE":
                return zoHandler.updateApplicationProperties(uri, zid, actionName, data.getJSONObject("properties"), plansData);
            case "APPLICATION_SPECIFIC_FIELDS:UPDATE":
                return zoHandler.updateApplicationSpecificFields(uri, zid, actionName, data.getJSONObject("fields"), plansData);
            case "MEMBERS:UPDATE":
                return zoHandler.updateMembers(uri, zid, toMembers(data.getJSONArray("members")), plansData);
            case "MEMBERS:DELETE":
                return zoHandler.deleteMember(uri, zid, data.getLong("zuid"), plansData);
            case "MEMBER_STATUS:UPDATE":
                return zoHandler.changeMemberStatus(uri, zid, toLongs(data.getJSONArray("zuids")), data.getBoolean("status"), plansData);
            case "OWNER:UPDATE":
                return zoHandler.changeOwner(uri, zid, new ZohoOneAccountMember(data.getJSONObject("member")), plansData);
            case "PENDING_MEMBER:UPDATE":
                JSONObject existing = data.optJSONObject("member");
                return zoHandler.updatePendingMember(uri, zid, data.getString("email_id"), data.getString("new_email_id"), data.optString("first_name", null), existing != null ? new ZohoOneAccountMember(existing) : null, plansData);
            case "INVITATION:READ":
                return zoHandler.isInvitedMember(uri, zid, data.getString("email_id"));
            case "INVITATION:UPDATE":
                return zoHandler.confirmInvitation(uri, zid, data.getLong("zuid"), data.getString("email_id"), plansData);
            case "INVITATION:DELETE":
                return zoHandler.deleteInvitation(uri, zid, data.getString("email_id"), plansData);
            case "INVITATION_STATUS:UPDATE":
                return zoHandler.changeInvitationStatus(uri, zid, toStrings(data.getJSONArray("email_ids")), data.getBoolean("status"), plansData);
            case "DOMAIN:READ":
                return zoHandler.isDomainExists(uri, data.getString("domain_name"), plansData);
            case "DOMAIN:UPDATE":
                return zoHandler.changeDomainName(uri, zid, data.getString("domain_name"), plansData);
            case "ACCOUNT_INFO:READ":
                return zoHandler.getAccountInfo(uri, zid, actionName, plansData);
            case "ACCOUNT_INFO:UPDATE":
                return zoHandler.updateAccountInfo(uri, zid, actionName, data.getJSONObject("info"));
            case "MEMBERS_INFO:READ":
                if (data.has("zuids")) {
                    return zoHandler.getMembersInfo(uri, zid, actionName, plansData, toLongs(data.getJSONArray("zuids")));
                }
                return zoHandler.getMembersInfo(uri, zid, actionName, plansData, toStrings(data.getJSONArray("email_ids")));
            case "MEMBERS_INFO:UPDATE":
                JSONArray membersInfo = data.getJSONArray("members_info");
                List<JSONObject> membersInfoList = new ArrayList<>();
                for (int i = 0; i < membersInfo.length(); i++) {
                    membersInfoList.add(membersInfo.getJSONObject(i));
                }
                return zoHandler.updateMembersInfo(uri, zid, actionName, membersInfoList);
            case "SUBSCRIPTION:UPDATE":
                return zoHandler.handleSubscriptionChange(uri, zid, data.getJSONArray("subscription_details"), plansData);
            case "USED_ACCOUNTS:READ":
                return zoHandler.getUsedAccounts(uri, toLongs(data.getJSONArray("zuids")), plansData);
            case "INTEGRATION_DETAILS:READ":
                return zoHandler.getIntegrationDetails(uri, zid, actionName, data.optJSONObject("params"));
            case "INTEGRATION_DETAILS:UPDATE":
                return zoHandler.updateIntegrationDetails(uri, zid, actionName, data.getJSONArray("integration_details"), data.optJSONObject("params"));
            case "SERVICE_MESSAGE:CREATE":
                return zoHandler.processServiceMessage(uri, zid, actionName, data.getJSONObject("message"));
            case "NOTIFICATION:CREATE":
                return zoHandler.handleNotification(uri, zid, actionName, data.getJSONObject("message"));
            case "USERS_INFO:UPDATE":
                return zoHandler.syncUsersInfo(uri, zid, data.getJSONArray("users_info"));
            case "SERVICE_DETAILS:READ":
                return zoHandler.getServiceDetails(uri, actionName, data.optJSONObject("params"));
            case "BUNDLE_INTEGRATION:CREATE":
                return zoHandler.enableBundleIntegration(uri, zid, data.getJSONObject("bundle_integration_details"));
            default:
                throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
    }

    /**
     * {"result": true, "data": answer}; lists and maps become JSON arrays and objects, and a null
     * answer leaves data out.
     */
    static JSONObject toResultJSON(Object answer) {
        JSONObject json = new JSONObject().put("result", true);
        if (answer != null) {
            json.put("data", JSONObject.wrap(answer));
        }
        return json;
    }

    private static List<ZohoOneAccountMember> toMembers(JSONArray array) {
        List<ZohoOneAccountMember> members = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            members.add(new ZohoOneAccountMember(array.getJSONObject(i)));
        }
        return members;
    }

    private static Long[] toLongs(JSONArray array) {
        Long[] values = new Long[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getLong(i);
        }
        return values;
    }

    private static String[] toStrings(JSONArray array) {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
