package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;
import java.util.Map;

/**
 * Functions to manage authentication domains of an organization through admin restricted application.
 *
 */
public interface AuthDomainAPIAgentCache
{
	/**
	 * Sentinel name shared by every implementer, and by AuthDomainAPI through inheritance. A real
	 * auth domain whose name equals this string cannot be told apart from it, so compare with
	 * equals and never reuse the text as an ordinary domain name.
	 */
	public static final String AUTHDOMAIN_EMPTY_VALUE = "##--AuthDomain@NULL--##";
	
	/**
	 * Returns list of IP authorized by a user within auth domain.
	 * 
	 * @param zaid
	 *            requesting user's ZAID
	 * @param authDomain
	 *            requesting authentication domains
	 * @param startIP
	 *            start IP
	 * @return {@link List} of {@link AccountsProto.Account.AuthDomain.AuthorizedIp}
	 * @throws {@link IAMException}
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAuthorizedIPs(String zaid, String[] authDomain, String startIP) throws IAMException;

	/**
	 * Returns list of IP authorized by a user within auth domain.
	 * 
	 * @param zaid
	 *            requesting user's ZAID
	 * @param app
	 *            requesting authentication domain
	 * @param startIP
	 *            start IP
	 * @return {@link List} of {@link AccountsProto.Account.AuthDomain.AuthorizedIp}
	 * @throws {@link IAMException}
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAuthorizedIPs(String zaid, String app, String startIP) throws IAMException;
	
	/**
	 * Unlike the two getAuthorizedIPs overloads above, this method carries no IAMAgentAPI marker.
	 * Whatever handling that annotation brings does not apply here. It takes a single app string,
	 * not an array of auth domains.
	 */
	public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAllAuthorizedIPsOfUser(String zaid, String app, String ip) throws IAMException;
  
	/**
	 * Has no zaid parameter, so the lookup is scoped only by app and ip. It is not narrowed to a
	 * requesting user as getAllAuthorizedIPsOfUser is.
	 */
	public List<AccountsProto.Account.AuthDomain.AuthorizedIp> getAllAuthorizedIPsOfOrg(String app, String ip) throws IAMException;

	/**
	 * Returns all users authorized on passed auth domain
	 * 
	 * @param orgId
	 * @param zaid
	 *            Requesting user's ZAID
	 * @param authDomain
	 *            authentication domain
	 * @return List of user IDs
	 * @throws IAMException
	 */
	public List<Long> getUsers(long orgId, String zaid, String authDomain) throws IAMException;

	/**
	 * Returns list of authentication domain created by the user.
	 * 
	 * @param zaid
	 *            requesting user's ZUID
	 * @return A list of {@link AccountsProto.Account.AuthDomain}
	 * @throws {@link IAMException}
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AuthDomain> getAllAuthDomains(String zaid) throws IAMException;

	/**
	 * Returns list of authentication domain created by user, to which passed
	 * user has access
	 * 
	 * @param zaid
	 *            requesting user's ZAID
	 * @return A list of {@link AccountsProto.Account.AuthDomain}
	 * @throws {@link IAMException}
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<AccountsProto.Account.AuthDomain> getUserAuthDomains(String zaid) throws IAMException;
	

	/**
	 * Returns the authentication dmain policy value of the particular policy
	 * 
	 * @param authid
	 *            authentication domain's authid
	 * @param policyName
	 *            policyName
	 * @return policyValue value of the particular policy
	 * @throws {@link IAMException}
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public Map<String, String> getAuthDomainPolicyValue(long authid, String policyName) throws IAMException;

	/**
	 * Returns list of authentication domain created by user, to which passed
	 * user has access
	 *
	 * @param zaid
	 *            requesting user's ZAID
	 * @return A list of {@link AccountsProto.Account.AuthDomain}
	 * @throws {@link IAMException}
	 */
	public List<AccountsProto.Account.AuthDomain> getUserAuthDomains(String zaid, boolean useSlave) throws IAMException;
	
	/**
	 * Returns a list of ordered authorized domains created by user & to which passed user has access   
	 * @param zaid Requesting user's ZAID
	 * @return
	 * @throws IAMException
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<String> getAuthDomainNamesInOrder(String zaid) throws IAMException;

	/**
	 * Fetch the list of authorized devices of passed authentication domain  
	 * @param orgId
	 * @param appKey
	 * @return
	 * @throws IAMException if error occurs
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<String> getAuthorizedDevicesForAuthDomain(long orgId, String appKey) throws IAMException;

	/**
	 * Returns user device active status
	 *
	 * @param deviceId
	 *            requesting user token
	 * @param zaid user ZAID
	 * @return device status
	 * @throws {@link IAMException}
	 */
	public int getUserDeviceStatus(String zaid, String deviceId) throws IAMException;
	
	/**
	 * Fetches the MFA policy of the passed auth domain
	 * @param zaid requesting user's zaid, usually of partner
	 * @param domainName Auth domain name of the users
	 * @return {@link AccountsProto.Account.AuthDomain.MFAPolicy}
	 * @throws IAMException if error occurs, which is either requesting user don't have permission or invalid active flow
	 */

	public AccountsProto.Account.AuthDomain.MFAPolicy getMFAPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String domainName) throws IAMException;

	/**
	 * Returns a bare int rather than a typed value. Arguments run zaid, clientId, domainName.
	 * Unlike getMFAPolicy and the JWT getters, zaid here has no zaidValidation marker.
	 */
	public int getClientWhiteListedType(String zaid, String clientId, String domainName) throws IAMException;

	/**
	 * To get the details of the JWTConfiguration
	 * @param zaid     - ZAID of the user to get user details
	 * @param domainName - Domain name for which the details needs to be fetched
	 *
	 * @return {@link AccountsProto.Account.AuthDomain.JWTConfiguration} if JWT turned on
	 * @throws IAMException if error occurs
	 */
	public AccountsProto.Account.AuthDomain.JWTConfiguration getJWTConfiguration(@IAMAPIAccessHandler.zaidValidation String zaid, String domainName) throws IAMException;

	/**
	 * To get the JWT Params configuration(JWTParams - azp, sub, name, email)
	 * @param zaid     - ZAID of the user to get user details
	 * @param domainName - Domain name for which the details needs to be fetched
	 *
	 * @return List of {@link AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams}
	 * @throws IAMException if error occurs
	 */
	public List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> getJWTParams(@IAMAPIAccessHandler.zaidValidation String zaid, String domainName) throws IAMException;

	/**
	 * Fetches the password policy of the given auth domain
	 * @param domainName name of the auth domain to fetch the password policy
	 * @return Password policy details
	 * @throws {@link IAMException} if error occurs
	 */
	public AccountsProto.Account.AuthDomain.PasswordPolicy getPasswordPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String domainName) throws IAMException;
}
