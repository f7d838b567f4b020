package com.zoho.zohoone;

import com.zoho.zohoone.vo.ZohoOneAccount;
import com.zoho.zohoone.vo.ZohoOneAccountMember;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@code ZohoOneHandler} is an abstract class which defines various methods that are mandatory for an application
 * which is enabled for Zoho One.
 */
public abstract class ZohoOneHandler {

    /**
     * Creates an account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param account Account to be created
     * @param additionalZuids List of users to be added as members of the account
     * @param additionalMembers List of additional members of the account
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return zid of the account created
     * @throws ZohoOneException if an error occurs
     */
    public abstract long createAccount(ZohoOneURI zohoOneURI, ZohoOneAccount account, List<ZohoOneAccountMember> additionalZuids, List<ZohoOneAccountMember> additionalMembers, JSONObject plansData) throws ZohoOneException;

    /**
     * Method to modify account details.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account to be modified
     * @param account Account to be modified
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the account is updated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean updateAccount(ZohoOneURI zohoOneURI, long zid, ZohoOneAccount account, JSONObject plansData) throws ZohoOneException;

    /**
     * Associates service applications with this service.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param integrateAppNames {@code JSONArray} of applications which are associated with this service
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the applications are associated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean associateApplications(ZohoOneURI zohoOneURI, long zid, JSONArray integrateAppNames, JSONObject plansData) throws ZohoOneException {
        // The default throws UNSUPPORTED_OPERATION instead of returning false, so a caller can
        // tell an application that does not support associating applications from one that tried
        // and failed. Override to opt in.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Disassociates a service application from this service.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account where the application needs to be disassociated
     * @param childServiceId ID of the service to be disassociated
     * @param notifyStore flag to indicate whether the store needs to be notified
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the application is disassociated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean disassociateApplication(ZohoOneURI zohoOneURI, long zid, long childServiceId, boolean notifyStore, JSONObject plansData) throws ZohoOneException {
        // Same default as associateApplications. Unless overridden, disassociation is reported as
        // unsupported, and notifyStore and plansData are never read.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Method to update the logo of an account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param logoURL URL of the logo image
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the logo of the account is updated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean updateLogo(ZohoOneURI zohoOneURI, long zid, String logoURL, JSONObject plansData) throws ZohoOneException {
        // Logo changes are optional for an application. Without an override every call throws
        // before logoURL is looked at.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }
    
    /**
     * Method to delete the logo of an account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the logo of the account is deleted successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean deleteLogo(ZohoOneURI zohoOneURI, long zid, JSONObject plansData) throws ZohoOneException {
        // Kept apart from updateLogo so an application may support one without the other. Each
        // throws by default until it is overridden.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Method to get the application specific properties.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param actions actions for which properties needs to be fetched
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code List} of {@code JSONObject} which contains the existing properties
     * @throws ZohoOneException if an error occurs
     */
    public List<JSONObject> getApplicationProperties(ZohoOneURI zohoOneURI, long zid, String[] actions, JSONObject plansData) throws ZohoOneException {
        // The default throws rather than returning an empty list, so callers never mistake an
        // unsupported application for one with no stored properties.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Method to update the application specific properties.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param action action for which properties has to be updated
     * @param properties properties to be updated
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the properties are updated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     *
     * <p>
     *     Note: If the properties has already been set, the value must be overridden with the new properties JSON
     * </p>
     */
    public boolean updateApplicationProperties(ZohoOneURI zohoOneURI, long zid, String action, JSONObject properties, JSONObject plansData) throws ZohoOneException {
        // An override must replace any properties already stored for the action with the given
        // JSON, as the method comment requires. The default throws UNSUPPORTED_OPERATION.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Method to update the application specific fields.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param action action for which the fields has to be updated
     * @param applicationSpecificFieldJson fields to be updated
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the fields are updated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean updateApplicationSpecificFields(ZohoOneURI zohoOneURI, long zid, String action, JSONObject applicationSpecificFieldJson, JSONObject plansData) throws ZohoOneException {
        // Throws by default. Unlike updateApplicationProperties, the method comment sets no
        // replace rule for fields that are already present.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Updates the members information.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param members {@code List} of members whose details are to be updated
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the members are updated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean updateMembers(ZohoOneURI zohoOneURI, long zid, List<ZohoOneAccountMember> members, JSONObject plansData) throws ZohoOneException;

    /**
     * To change an user's active/inactive status in the account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid	ZID of the account
     * @param members ZUIDs of the members whose status has to be changed
     * @param status new status of the members
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the user status has been changed successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean changeMemberStatus(ZohoOneURI zohoOneURI, long zid, Long[] members, boolean status, JSONObject plansData) throws ZohoOneException;

    /**
     * Deletes the member from the specified account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid	    ZID of the account
     * @param user      the user to be deleted
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the user was deleted successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean deleteMember(ZohoOneURI zohoOneURI, long zid, long user, JSONObject plansData) throws ZohoOneException;

    /**
     * To change the owner of an account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param user the user who will be assigned as the owner (of the account)
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the owner was changed successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean changeOwner(ZohoOneURI zohoOneURI, long zid, ZohoOneAccountMember user, JSONObject plansData) throws ZohoOneException {
        // Ownership transfer is optional. The default throws, so the owner never changes through a
        // handler that does not override this.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Updates the pending invites based on the specified parameters.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid	    ZID of the account
     * @param currentEmailId current email ID of the user
     * @param newEmailId updated email ID
     * @param firstName new first name of the user
     * @param existingMemberData existing member details such as user role etc.
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the user details has been updated successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean updatePendingMember(ZohoOneURI zohoOneURI, long zid, String currentEmailId, String newEmailId, String firstName, ZohoOneAccountMember existingMemberData, JSONObject plansData) throws ZohoOneException;

    /**
     * Confirms the invitation so that the pending invite can be deleted.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param zuid ZUID of the pending invite
     * @param emailId Email ID of the user associated to the zuid
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the pending invite has been confirmed successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean confirmInvitation(ZohoOneURI zohoOneURI, long zid, long zuid, String emailId, JSONObject plansData) throws ZohoOneException;

    /**
     * To revoke an user invitation before he accepts.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid	ZID of the account
     * @param emailId Email ID of the invited user
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the invitation was removed successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean deleteInvitation(ZohoOneURI zohoOneURI, long zid, String emailId, JSONObject plansData) throws ZohoOneException;

    /**
     * Changes the status of pending invitations sent from the account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid	ZID of the account
     * @param emailIds Email IDs of the pending invites.
     * @param status status of the pending invitation
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the status of the invitation has been changed successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean changeInvitationStatus(ZohoOneURI zohoOneURI, long zid, String[] emailIds, boolean status, JSONObject plansData) throws ZohoOneException;

    /**
     * Changes the domain name associated to the account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid	ZID of the account
     * @param domainName domain name to be updated
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the domain name was changed successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean changeDomainName(ZohoOneURI zohoOneURI, long zid, String domainName, JSONObject plansData) throws ZohoOneException;

    /**
     * Checks whether a domain with the given name exists.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param orgDomain domain name
     * @param plansData {@code JSONObject} representing the plan data
     * @return {@code true} if domain exists, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean isDomainExists(ZohoOneURI zohoOneURI, String orgDomain, JSONObject plansData) throws ZohoOneException;

    /**
     * Checks whether the user has admin access to the account.
     * @param zid ZID of the account
     * @param user user whose admin access needs to be checked
     *
     * @return {@code true} if the user has admin access, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean isServiceAdmin(long zid, long user) throws ZohoOneException;

    /**
     * Checks whether the user is an invited member of the account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param zid ZID of the account
     * @param emailId email ID of the user
     *
     * @return {@code true} if the user is an invited member of the account, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean isInvitedMember(ZohoOneURI zohoOneURI, long zid, String emailId) throws ZohoOneException;

    /**
     * Method to get the account information necessary outside the respective applications.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the required account
     * @param action action for which data has to be fetched
     * @param plansData {@code JSONObject} representing the plan data
     * @return {@code JSONObject} which contains the information about the account
     * @throws ZohoOneException if an error occurs
     */
    public JSONObject getAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject plansData) throws ZohoOneException {
        // Unlike the update methods, the read defaults return null instead of throwing. Callers
        // must check for null before using the result.
        return null;
    }

    /**
     * Method to get the users information necessary outside the respective applications.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param action action for which data has to be fetched
     * @param plansData {@code JSONObject} representing the plan data
     * @param zuids ZUIDs of the users for which information needs to be fetched
     * @return {@code List} containing the information about the users
     * @throws ZohoOneException if an error occurs
     */
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject plansData, Long[] zuids) throws ZohoOneException {
        // The default is null for any set of ZUIDs. Null here means the application returned no
        // member info, which is not the same as an empty list.
        return null;
    }

    /**
     * Method to get the users information necessary outside the respective applications.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param action action for which data has to be fetched
     * @param plansData {@code JSONObject} representing the plan data
     * @param emailIds email IDs of the users for which information needs to be fetched
     * @return {@code List} containing the information about the users
     * @throws ZohoOneException if an error occurs
     */
    public List<JSONObject> getMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject plansData, String[] emailIds) throws ZohoOneException {
        // This is the email-based overload of getMembersInfo. Overriding one overload leaves the
        // other returning null, so an application serving both kinds of lookup must override both.
        return null;
    }

    /**
     * Method to update the account data in this application.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param action action for which data has to be set
     * @param dataJSON new data which has to be set
     * @return {@code true} if the update was successful, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public boolean updateAccountInfo(ZohoOneURI zohoOneURI, long zid, String action, JSONObject dataJSON) throws ZohoOneException {
        // Writes throw by default while the matching getAccountInfo returns null, so an
        // application can expose reads without writes.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Method to update the users data in this application.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     *                   The action is for which the Zoho One application request is made
     * @param zid ZID of the account
     * @param action action for which data has to be set
     * @param dataJSONArray new data which has to be set
     * @return {@code List} of {@code JSONObject} results of the update
     * @throws ZohoOneException if an error occurs
     */
    public List<JSONObject> updateMembersInfo(ZohoOneURI zohoOneURI, long zid, String action, List<JSONObject> dataJSONArray) throws ZohoOneException {
        // The result is a list so an override can report one outcome per entry of dataJSONArray.
        // The default throws before any entry is seen.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Handles a change in the subscription of the account.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param zid ZID of the account
     * @param subscriptionDetails {@code JSONArray} describing the subscription change
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code true} if the change was handled successfully, else {@code false}
     * @throws ZohoOneException if an error occurs
     */
    public abstract boolean handleSubscriptionChange(ZohoOneURI zohoOneURI, long zid, JSONArray subscriptionDetails, JSONObject plansData) throws ZohoOneException;

    /**
     * Returns the accounts which are associated to each of the given users.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param zuids ZUIDs of the users
     * @param plansData {@code JSONObject} representing the plan data
     *
     * @return {@code Map} of user ZUIDs and {@code List} of their corresponding {@code JSONObject} which denotes the accounts that are associated to the ZUID
     * @throws ZohoOneException if an error occurs
     */
    public abstract Map<Long, List<JSONObject>> getUsedAccounts(ZohoOneURI zohoOneURI, Long[] zuids, JSONObject plansData) throws ZohoOneException;

    /**
     * Returns the integration details of the account for the given action.
     *
     * @throws ZohoOneException if an error occurs
     */
    public JSONObject getIntegrationDetails(ZohoOneURI zohoOneURI, long zid, String action, JSONObject params) throws ZohoOneException {
        // Integration reads throw by default, unlike getAccountInfo, which returns null. A caller
        // can therefore tell missing integration support apart from an empty answer.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Updates the integration details of the account for the given action.
     *
     * @throws ZohoOneException if an error occurs
     */
    public JSONArray updateIntegrationDetails(ZohoOneURI zohoOneURI, long zid, String action, JSONArray integrationDetails, JSONObject params) throws ZohoOneException {
        // Returns a JSONArray, the same shape as the integrationDetails input. The default throws
        // until it is overridden.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Processes a message sent to this service.
     *
     * @throws ZohoOneException if an error occurs
     */
    public JSONObject processServiceMessage(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        // Service messages are rejected by default. A message sent to an application without an
        // override ends in UNSUPPORTED_OPERATION, not a silent null reply.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Handles a notification sent to this service.
     *
     * @throws ZohoOneException if an error occurs
     */
    public JSONObject handleNotification(ZohoOneURI zohoOneURI, long zid, String action, JSONObject message) throws ZohoOneException {
        // Notifications follow the same rule as processServiceMessage and throw unless overridden.
        throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Returns the organization type used by this service; by default the given type.
     */
    public int getServiceOrgType(int orgType, long zid) {
        // The default passes orgType through unchanged and ignores zid, so an orgType of 3 comes
        // back as 3. Override to choose a type per account.
        return orgType;
    }

    /**
     * No unauth call actions are declared by default. Callers must check the null return before
     * iterating it.
     */
    public Map<ZohoOneUtil.Action, List<ZohoOneUtil.Operation>> getUnauthCallActions() throws ZohoOneException {
        return null;
    }

    /**
     * No integration handler class is given by default. The null return must be checked before the
     * class is instantiated or inspected.
     */
    public Class<? extends ZOIntegrationHandler> getIntegrationHandlerClass() {
        return null;
    }

    /**
     * Returns the bundle ID of the account, or -1 if there is none.
     */
    public long getBundleID(long zid) {
        // -1L is the value for "no bundle", so an override must never use -1 as a real bundle ID.
        return -1L;
    }

    /**
     * Synchronizes the information of the given users with this service.
     *
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param zid ZID of the account
     * @param usersInfo information of the users to be synchronized
     */
    public boolean syncUsersInfo(ZohoOneURI zohoOneURI, long zid, JSONArray usersInfo) {
        // Returns false without throwing and without reading usersInfo, so a default handler
        // reports every sync as not done. This method declares no ZohoOneException.
        return false;
    }

    /**
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param action action for which the details are requested
     * @param params request parameters
     */
    public JSONObject getServiceDetails(ZohoOneURI zohoOneURI, String action, JSONObject params) throws ZohoOneException {
        // The default null means no service details. No account ZID is passed, so an override
        // answers per action, not per account.
        return null;
    }

    /**
     * @param zohoOneURI URI which contains the actionName details used for this action.
     * @param zid ZID of the account
     * @param bundleIntegDetails details of the bundle integration
     */
    public boolean enableBundleIntegration(ZohoOneURI zohoOneURI, long zid, JSONObject bundleIntegDetails) throws ZohoOneException {
        // Bundle integration is off by default. The method returns false and ignores
        // bundleIntegDetails, instead of throwing like most of the defaults above.
        return false;
    }

}
