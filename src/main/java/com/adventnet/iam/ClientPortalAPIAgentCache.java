package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

import org.json.JSONObject;

/**
 * Read side of client portal management, extended by ClientPortalAPI. Any method added here must
 * be implemented by every ClientPortalAPI implementation too.
 */
public interface ClientPortalAPIAgentCache 
{
	/**
	 * To get the user (by ZAID) of the passed portal.
	 * @param zaid
	 * @param portalId
	 * @return {@link User}
	 * @throws IAMException if error occurs
	 * 
	 */
    @IAMProxy.ProxyThreadLocalStore
	public User getUser(String zaid, String portalId) throws IAMException;
	
	/**
	 * To get the users (by ZAID) for the passed user ids.
	 * @param zaid
	 * @param userIds
	 * @return {@link List} of {@link User}
	 * @throws IAMException if error occurs
	 * 
	 */
	public List<User> getUsers(String zaid, String[] userIds) throws IAMException;

	/**
	 * To get the password policy for the portal
	 * @param zaid
	 * @return {@link PasswordPolicy}
	 * @throws IAMException if error occurs
	 *
	 */
    @IAMProxy.ProxyThreadLocalStore
	public PasswordPolicy getPortalPasswordPolicy(String zaid) throws IAMException;

	/**
	 * To get the administrator role of the specified portal
	 * @param zaid
	 * @param userId
	 * @return role of the user
	 * @throws IAMException if error occurs
	 * 
	 */
    @IAMProxy.ProxyThreadLocalStore
	public int getPortalAdminUserRole(String zaid, String userId) throws IAMException;
	
	/**
	 * To get the list of administrator users of the specified portal
	 * @param zaid
	 * @return {@link List} of {@link User}
	 * @throws IAMException if error occurs
	 */
	public List<User> getAllPortalAdminUsers(String zaid) throws IAMException;

	/**
	 * To validate an user's token against the given client
	 * @param zaid
	 * @param token user token
	 * @param recever domain process id of the client 
	 * @param scope
	 * @return the authenticated user
	 * @throws IAMException if error occurs
	 * 
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public User validateClientAuthToken(String zaid, String token, String recever, String scope) throws IAMException;
	
	/**
	 * Declared to throw IAMException, so a failed lookup reaches the caller as an exception,
	 * separate from a false result.
	 */
	public boolean isClientPortal(String zaid) throws IAMException;

	/**
	 * Returns a raw org.json JSONObject, so callers read fields by key without compile-time
	 * checks.
	 */
	public JSONObject getFederatedSigninTokenResponse(String portalId, String token, int otype) throws IAMException;
	
	/**
     * To get the ZUID of the user using ZAAID
     * @param zaaid
     * @return ZUID of the user
     * @throws IAMException if error occurs
     * 
     */
	@IAMAPIAccessHandler.IAMAgentAPI
	public String getZAIDfromZAAID(String zaaid) throws IAMException;
	
    /**
     * To get the user by ZUID in the client portal
     * @param zuid
     * @param portalID
     * @return portal user details
     */
	public User getUserByZuid(int orgType, String portalID, String zuid) throws IAMException;

    /**
     * To get the user by Email in the client portal
     * @param email
     * @param portalId
     * @return portal user details
     */
	public User getUserByEmail(int orgType, String portalId, String email) throws IAMException;

	/**
	 * Read counterpart of addClientSAMLAuth and updateClientSAMLAuth. It is keyed by zaid alone.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public AccountsProto.Account.AuthDomain.Saml getClientSAMLAuthConfig(String zaid) throws IAMException;

	/**
	 * Keyed by portalId and one attribute name, while addClientPortalConfiguration is keyed by
	 * zaid.
	 */
	@IAMProxy.ProxyThreadLocalStore
	public String getClientPortalConfiguration(String portalId, String attr) throws IAMException;
	
	/**
	 * Unlike getClientPortalConfiguration, this method carries no ProxyThreadLocalStore marker.
	 */
	public String getRebrandAttributeValue(int orgType, String portalID, String attribute) throws IAMException;

}
