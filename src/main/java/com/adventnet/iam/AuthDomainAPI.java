package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.resource.ResourceException;

import java.util.List;

/**
 * Functions to manage authentication domains of an organization through admin restricted application.
 *
 */
public interface AuthDomainAPI extends AuthDomainAPIAgentCache {
	/**
	 * Creates authentication domain.
	 * 
	 * @param zaid
	 *            requesting user's ZAID
	 * @param authDomain
	 *            authentication domain
	 * @return unique authentication token
	 * @throws {@link IAMException}
	 */
	public String addAuthDomain(long orgId, String zaid, String authDomain,AccountsProto.Account.AuthDomain.AuthorizedIp[] authorizedIps, Long[] userIds) throws IAMException;
	
	/**
	 * Deletes authentication domain.
	 * 
	 * @param zaid
	 *            requesting user's ZAID
	 * @param authDomain
	 *            authentication domain
	 * @return {@code true} if authentication domain deleted
	 * @throws {@link IAMException}
	 */
	public boolean deleteAuthDomain(long orgId, String zaid, String authDomain) throws IAMException;
    
    /**
     * Add a new policy for an authentication domain.
     *
     * @param zaid         requesting ZAID
     * @param authDomain   authentication domain
     * @param domainPolicy Domain policy
     * @return {@code true} if updated
     * @throws {@link IAMException}
     * @throws {@link ResourceException}
     */
	public boolean updateAuthDomainPolicy(long orgId, String zaid,String authDomain, String domainPolicy) throws ResourceException, IAMException;
    
    /**
     * Delete authentication domain policy for the given user.
     *
     * @param zaid         User object
     * @param authDomain   Authentication domain name
     * @param domainPolicy policy name
     * @return {@code true} if successfully updated
     * @throws {@link IAMException}
     */
    public boolean deleteAuthDomainPolicy(long orgId, String zaid,String authDomain, String domainPolicy) throws IAMException;
	
	/**
	 * Add Authorized IP for given user.
	 * 
	 * @param zaid
	 *            user object
	 * @param authDomain
	 *            authentication domain name
	 * @param authIp
	 *            authorized IP
	 * @return {@code true} if successfully added
	 * @throws {@link IAMException}
	 */
	public boolean addAuthorizedIP(long orgId, String zaid,String authDomain, AccountsProto.Account.AuthDomain.AuthorizedIp authIp) throws IAMException;
	
	/**
	 * Delete IP authorization from auth domain.
	 * 
	 * @param zaid
	 *            user object
	 * @param authDomain
	 *            authentication domain
	 * @param ip
	 *            start IP
	 * @param end
	 *            end IP
	 * @return {@code true} if deleted
	 * @throws {@link IAMException}
	 */
	public boolean deleteAuthorizedIP(long orgId, String zaid,String authDomain, String ip, String end) throws IAMException;
	
	/**
	 * Update name on IP authorization.
	 * 
	 * @param zaid
	 *            requesting user object
	 * @param authDomain
	 *            authentication domain
	 * @param ip
	 *            start IP
	 * @param end
	 *            end IP
	 * @param name
	 *            name to be set
	 * @return {@code true} if name applied
	 * @throws {@link IAMException}
	 */
	public boolean updateAuthorizedIPName(long orgId, String zaid,String authDomain, String ip, String end, String name)
			throws IAMException;
	
	
	/**
	 * Update the order of authentication Domain
	 * 
	 * @param orgId
	 * @param authDomains
	 * @return {@code true} if updated
	 * @throws {@link IAMException}
	 */
	public boolean updateAuthDomainNamesInOrder(long orgId, List<String> authDomains)
			throws IAMException;

	/**
	 * Adds the user given by <code>zaid</code> to the
	 * passed authentication domains
	 * @param orgId
	 * @param zaid user's ZAID
	 * @param authDomains authentication domains to which user need access
	 * @return {@code true} if added
	 * @throws IAMException
	 */
	public boolean addUserToMultipleAuthDomains(long orgId, long zaid, List<String> authDomains) throws IAMException;
	
	/**
     * Generates an authorization for offline apps/ devices which don't have ability to support web-based authentication.
	 * {@link #generateDeviceAppToken(int, long, String, String)}
     *
	 * @param orgId ID of the organization
	 * @param zaid ID of the admin requesting the authorization
	 * @return Unique Call generation for OAuth 2.0
     * @throws {@link IAMException} if error occurs
	 */
	@Deprecated
	public String generateDeviceAppToken(long orgId, String zaid) throws IAMException;
	
	/**
     * Generates an authorization for offline apps/ devices which don't have ability to support web-based authentication.
     *
     * @param portalType Type of the portal
     * @param orgId ID of the organization
	 * @param zaid ID of the admin requesting the authorization
	 * @param domainName Name/Alias of the domain
	 * @return Unique Call generation for OAuth 2.0
     * @throws {@link IAMException} if error occurs
	 */
	public String generateDeviceAppToken(int portalType, long orgId, String zaid, String domainName) throws IAMException;
	
	/**
	 * Deletes an authorization for offline apps/ devices which don't have ability to support web-based authentication.
	 * 
	 * @param orgId ID of the organization
	 * @param deviceDetails Token of the device 
	 * @return {@code true} if successfully deleted
	 * @throws {@link IAMException} if error occurs
	 */
	public boolean deleteDeviceAppToken(long orgId, String deviceDetails) throws IAMException;
	
	/**
	 * Updates the status of an authorization for offline apps/ devices which don't have ability to support web-based authentication.
	 * 
	 * @param orgId ID of the organization
	 * @param deviceDetails Token of the device 
	 * @return {@code true} if status updated
	 * @throws {@link IAMException} if error occurs
	 */
	public boolean updateDeviceAppTokenStatus(long orgId, String deviceDetails, int status) throws IAMException;
	
	/**
	 * Regenerates the device app token for offline apps/ devices which don't have ability to support web-based authentication.
	 * @param orgId ID of the organization
	 * @param deviceDetails Device's details 
	 * @return Updated device details
	 * @throws {@link IAMException} if error occurs
	 */
	public String regenerateDeviceAppToken(long orgId, String deviceDetails) throws IAMException;	
	
	/**
	 * Update MFA policy of the passed auth domain
	 * @param zaid requesting user's zaid, usually of partner
	 * @param authDomain Auth domain name of the users
	 * @param mfaPolicy MFA policy
	 * @return {@code true} if updated
	 * @throws IAMException if error occurs, which is either requesting user don't have permission or invalid active flow
	 */
	@IAMAPIAccessHandler.RoleConfig(value="restrict", allowedOrgRoles="1,2")
	public boolean updateMFAPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String authDomain, AccountsProto.Account.AuthDomain.MFAPolicy mfaPolicy) throws IAMException;

	/**
	 * Delete MFA policy of the passed auth domain
	 * @param zaid requesting user's zaid, usually of partner
	 * @param authDomain Auth domain name of the users
	 * @return {@code true} if deleted
	 * @throws IAMException if error occurs, which is either requesting user don't have permission or invalid active flow
	 */
	@IAMAPIAccessHandler.RoleConfig(value="restrict", allowedOrgRoles="1,2")
	public boolean deleteMFAPolicy(@IAMAPIAccessHandler.zaidValidation String zaid, String authDomain) throws IAMException;

	/**
	 * update the JWT Configuration properties
	 * @param zaid - Zaid of the admin
	 * @param domainName - The allowed emails group in which JWT signin will be enabled
	 * @param redirectUri - The redirect uri to send the tokens to
	 * @param userDomains - The list of users to which needs to be added or deleted
	 * @param signinTypes - The signin types to be added
	 * @param userRestrictionType - JWT configuration
	 * @param jwtParams - Provider mapped information of JWT tokens
	 * @param jwtMappings - Provider mapped information of our mapping info
	 * @return "Success" if JWT Signin was successfully added
	 * @throws IAMException if error occurs
	 */
	@IAMAPIAccessHandler.RoleConfig(value="restrict", allowedOrgRoles="1,2")
	public String updateJWTConfiguration(@IAMAPIAccessHandler.zaidValidation String zaid, String domainName, String redirectUri,
									   List<AccountsProto.Account.AuthDomain.UserDomain> userDomains, AccountsConstants.IdentityProvider.SignInType[] signinTypes, AccountsProto.Account.AuthDomain.JWTConfiguration userRestrictionType,
									   List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> jwtParams, List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> jwtMappings) throws IAMException;

	/**
	 * Delete JWT Sign-In configuration
	 * @param zaid - ZAID of the admin
	 * @param domainName - Name of the domain in which JWT Sign-In configuration to be deleted
	 * @return {@code true} if deleted successfully
	 * @throws IAMException if error occurs
	 */
	@IAMAPIAccessHandler.RoleConfig(value="restrict", allowedOrgRoles="1,2")
	public boolean deleteJWTConfiguration(@IAMAPIAccessHandler.zaidValidation String zaid, String domainName) throws IAMException;

	/**
	 * Add or Delete users to the auth domain when JWT signin enabled
	 * @param zaid - Zaid of the admin
	 * @param orgId - Id of the organization from which configuration details to be fetched
	 * @param userDomains - List of domains who needs to be available in the configuration
	 * @throws IAMException if error occurs
	 */
	@IAMAPIAccessHandler.RoleConfig(value="restrict", allowedOrgRoles="1,2")
	public void addOrDeleteUserDomain(String zaid, String orgId, List<AccountsProto.Account.AuthDomain.UserDomain> userDomains) throws IAMException;

	/**
	 * Updates auth domain properties
	 * @param zaid - Zaid of the admin
	 * @param orgId - ID of the organization from which configuration details to be fetched
	 * @param domainName - The allowed emails domain in which JWT signin is enabled
	 * @param signInTypes - Array of the signin types
	 * @throws IAMException if error occurs
	 */
	@IAMAPIAccessHandler.RoleConfig(value="restrict", allowedOrgRoles="1,2")
	public void updateAuthDomain(String zaid, String orgId, String domainName, AccountsConstants.IdentityProvider.SignInType[] signInTypes) throws IAMException;
}
