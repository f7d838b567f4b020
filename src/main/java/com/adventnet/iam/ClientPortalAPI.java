package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;
import com.zoho.accounts.TemplateMessageProto;
import com.zoho.resource.ResourceException;

import java.util.List;

import org.json.JSONObject;

/**
 * Write side of client portal management. The read methods, including those marked
 * ProxyThreadLocalStore and IAMAgentAPI, are inherited from ClientPortalAPIAgentCache, so an
 * implementer must supply both sets. adduser and addUser differ only in letter case and are
 * separate methods, not overloads of each other.
 */
public interface ClientPortalAPI extends ClientPortalAPIAgentCache
{
	/**
	 * Update the email address of current user(requesting user) given by
	 * ZAID
	 * 
	 * @param portalId
	 *            unique portal id
	 * @param oldEmail
	 *            current email address of user
	 * @param newEmail
	 *            email address to be updated
	 * @param sendLink
	 *            boolean value represents whether the email has to be send
	 * @return {@code true} if updated
	 * @throws {@link IAMException}
	 */
	public boolean updateUserEmailAddress(int portalType, String portalId, String oldEmail, String newEmail, String userId,
			boolean sendLink, TemplateMessageProto.TemplateMessage message) throws IAMException;

	/**
	 * Update the email address of current user(requesting user) given by
	 * ZAID
	 * 
	 * @deprecated
	 *             {@link ClientPortalAPI#updateUserEmailAddress(int, String, String, String, String, boolean, TemplateMessageProto.TemplateMessage)}
	 * @param zaid
	 *            requesting user's ZUID
	 * @param oldEmail
	 *            current email address of user
	 * @param newEmail
	 *            email address to be updated
	 * @param sendLink
	 *            boolean value represents whether the email has to be send
	 * @return {@code true} if updated
	 * @throws {@link IAMException}
	 */
	@Deprecated
	public boolean updateUserEmailAddress(String zaid, String oldEmail, String newEmail, String userId,
			boolean sendLink) throws IAMException;

	/**
	 * Add the configuration of the client portal by ZAID
	 * 
	 * @param zaid
	 *            requesting user's ZUID
	 * @param domain
	 *            portal domain
	 * @param redirectUri
	 *            client portal url redirect url
	 * @return {@code true} if configuration added
	 * @throws {@link IAMException}
	 */
	public boolean addClientPortalConfiguration(String zaid, String domain, String redirectUri) throws IAMException;

	/**
	 * Add the secondary email of the current user given by ZUID
	 * 
	 * @param zaid
	 *            requesting user's ZUID
	 * @param portalId
	 *            repuesting portal's domain or portal id
	 * @param email
	 *            secondary email user want to add
	 * @param clientId
	 *            client id of user
	 * @param shouldVerify
	 *            boolean value represents whether the email has to be verified
	 * @return {@code true} if added
	 * @throws {@link IAMException}
	 */
	public boolean addSecondaryEmail(String zaid, String portalId, String email, String clientId, boolean shouldVerify)
			throws IAMException;

	/**
	 * Update primary email of the current user given by ZUID
	 *
	 * @param zaid
	 *            requesting user's ZUID
	 * @param portalId
	 *            portal id
	 * @param email
	 *            New primary email
	 * @return {@code true} if updated
	 * @throws IAMException
	 */
	public boolean upatePrimaryEmail(String zaid, String portalId, String email) throws IAMException;

	/**
	 * Add user to portal by ZAID
	 * 
	 * @param userZAID
	 *            requesting user's ZUID
	 * @param email
	 *            e-mail address
	 * @param firstName
	 *            first name
	 * @param lastName
	 *            last name
	 * @param countryCode
	 *            country code
	 * @param mobile
	 *            mobile number
	 * @param portalId
	 *            portal ID
	 * @param verification
	 *            for verifying user's email
	 * @param phoneVerification
	 *            for verifying user's phone number
	 * @param restrictUserAccess
	 *            for restricting user from doing certain account pages
	 * @param sendInvitation
	 * @param customRole
	 * @param msgType
	 * @param templateId
	 * @return
	 * @throws IAMException
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public String adduser(int portalType, String userZAID, String email, String firstName, String lastName, String countryCode, String mobile,
			String portalId, String verification, String phoneVerification, String restrictUserAccess,
			String customRole, String msgType, String templateId,TemplateMessageProto.TemplateMessage message, boolean sendInvitation) throws IAMException;

	/**
	 * Short adduser with no verification, invitation, template or message arguments. It has no
	 * RoleConfig restriction, unlike the longer overload above. Its second parameter is userId
	 * where the longer one has userZAID. As an abstract method it gets no body from the interface.
	 */
	public String adduser(int portalType, String userId, String email, String firstName, String lastName, String countryCode, String mobile,
			String portalId, String customRole) throws IAMException;

	/**
	 * Add user to portal by ZAID
	 * 
	 * @param requesterZAID
	 *            requesting user's ZUID
	 * @param email
	 *            e-mail address
	 * @param first
	 *            first name
	 * @param last
	 *            last name
	 * @param portalId
	 *            portal ID
	 * @param sendLink
	 *            boolean value represents whether the email has to be send to
	 *            verify the allowsed domain.
	 * @return {@code true} if user added.
	 * @throws IAMException
	 */
	public String addUser(String requesterZAID, String email, String first, String last, String countryCode, String mobile,
			String portalId, String userId, String clientId, String did, String bid, String limit,
			boolean sendLink) throws IAMException;

	/**
	 * Creates new oauth client
	 * 
	 * @param zaid
	 * @param clientName
	 * @param portalURL
	 * @param redirectUrl
	 * @return
	 * @throws IAMException
	 */
	public VOMap<String> addNewOAuthClient(String zaid, String clientName, String portalURL, String redirectUrl, String originUrl, String[] clientScopes) throws IAMException;

	/**
	 * Creates new oauth client
	 * 
	 * @param zaid
	 * @param clientName
	 * @param portalURL
	 * @param redirectUrls
	 * @param clientType
	 *            0 - Javascript 1 - Web-based
	 * @return
	 * @throws IAMException
	 */
	public VOMap<String> addNewOAuthClient(String zaid, String clientName, String portalURL, String originUrl, String[] redirectUrls, String[] clientScopes,
			int clientType) throws IAMException;

	/**
	 * Same as the seven-argument overload plus jsDomains, placed before clientType. Note the
	 * order: the first overload takes redirectUrl before originUrl, while this one and the next
	 * take originUrl before redirectUrls. Because these are all Strings, a swapped call still
	 * compiles.
	 */
	public VOMap<String> addNewOAuthClient(String zaid, String clientName, String portalURL, String originUrl, String[] redirectUrls, String[] clientScopes, String[] jsDomains,
			int clientType) throws IAMException;

	/**
	 * Adds description between originUrl and redirectUrls. Since description and both URLs are
	 * Strings, passing them in the wrong order compiles without complaint. The order is portalURL,
	 * originUrl, description.
	 */
	public VOMap<String> addNewOAuthClient(String zaid, String clientName, String portalURL, String originUrl, String description, String[] redirectUrls, String[] clientScopes, String[] jsDomains,
			int clientType) throws IAMException;

	/**
	 * Updates redirect URL for OAuth client
	 * 
	 * @param zaid
	 * @param clientName
	 * @param redirectUrl
	 * @return
	 * @throws IAMException
	 */
	public boolean updateOAuthClientRedirectURL(String zaid, String clientName, String redirectUrl, String domain) throws IAMException;

	/**
	 * Enable Zoho federation for the client
	 * 
	 * @param email
	 *            Email of the auth domain used by the user
	 * @param domains
	 *            List of domains which supports signup
	 * @param clientId
	 *            Client for which the Zoho federation was enabled
	 * @param shouldEnableZohoAuth
	 *            Flag to indicate whether Zoho federation should be enabled or
	 *            not
	 * @return {@code true} if zoho authentication is enabled
	 *         else false
	 * @throws IAMException
	 */
	public boolean enableZohoAuth(String email, String domains, String clientId, boolean shouldEnableZohoAuth) throws IAMException;
	
	/**
	 * Three-String overload. The four-argument form above is chosen only when a trailing boolean
	 * is passed. That form takes email and domains where this one takes zaid and portalId.
	 */
	public boolean enableZohoAuth(String zaid, String portalId, String clientId) throws IAMException;

	/**
	 *  Update SAML status
	 *
	 * @param zaid        Requesting user ZAID
	 * @param shouldEnableSAML
	 * 			  Flag to indicate whether SAML should be enabled or
	 * 			  not
	 * @throws IAMException
	 */
	public boolean updateSAMLstatus(String zaid, boolean shouldEnableSAML) throws IAMException;

	/**
	 * Disable Zoho federation for the client
	 * 
	 * @param zaid
	 *            Zaid of the user
	 * @return {@code true} if zoho authentication is disabled
	 *         else false
	 * @throws IAMException
	 */
	public boolean disableZohoAuth(String zaid) throws IAMException;
	
	/**
	 * Disable Federation of Social identity providers
	 *
	 * @param zaid
	 *            Zaid of the user
	 * @param idpType
	 * 			  IdpType specifies the type of the social identity provider
	 * @throws IAMException
	 */
	public boolean disableThirdPartyFederation(String zaid, int idpType) throws IAMException;
	
	/**
	 * Enable Federation of Social identity providers
	 *
	 * @param zaid
	 *            Zaid of the user
	 * @param redirctUri
	 * 			  The URI to where the User will be redirected after successfully authenticating from identity provider
	 * @param keys
	 * 			  A signed and formated key specifies the Client Id & Secret
	 * @param idpType
	 * 			  IdpType specifies the type of the social identity provider
	 * @throws IAMException
	 */
	public boolean enableThirdPartyFederation(String zaid, String redirctUri, String keys, int idpType) throws IAMException;

	/**
	 * Takes zuid rather than zaid, and the client id as a long, while the rest of this interface
	 * passes ids as Strings. Callers holding a String id must convert it first.
	 */
	public boolean changePassword(String zuid, long clientProcId, String oldPassword, String newPassword) throws IAMException;

	/**
	 * The only method in this write interface marked IAMAgentAPI. It selects users by display
	 * names, not by the user ids taken by getUsers in ClientPortalAPIAgentCache.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public List<User> _getUsers(String zuid, String[] accountDisplayNames) throws IAMException;
	
	/**
	 * Base SAML overload. All add and update overloads share these first six parameters in this
	 * order: login_url, issuer_url, logout_url, zaid, portalId, display_name. All six are Strings,
	 * so a swapped argument is not caught at compile time.
	 */
	public boolean addClientSAMLAuth(String login_url, String issuer_url, String logout_url, String zaid, String portalId, String display_name) throws IAMException;
	
	/**
	 * Base six parameters plus saml_only.
	 */
	public boolean addClientSAMLAuth(String login_url, String issuer_url, String logout_url, String zaid, String portalId, String display_name, boolean saml_only) throws IAMException;
	
	/**
	 * Adds user_restriction after saml_only. It is a plain String, so any value compiles.
	 */
	public boolean addClientSAMLAuth(String login_url, String issuer_url, String logout_url, String zaid, String portalId, String display_name, boolean saml_only , String user_restriction ) throws IAMException;
	
	/**
	 * Fullest overload. Extra settings travel in an org.json JSONObject, whose keys are not
	 * checked at compile time.
	 */
	public boolean addClientSAMLAuth(String login_url, String issuer_url, String logout_url, String zaid, String portalId, String display_name, boolean saml_only, String user_restriction, JSONObject extras ) throws IAMException;

	/**
	 * Keyed only by zaid, with no portalId, unlike the add and update overloads.
	 */
	public boolean deleteClientSAMLAuth(String zaid) throws IAMException;

	/**
	 * Same six-parameter order as addClientSAMLAuth. No update overload takes user_restriction or
	 * extras.
	 */
	public boolean updateClientSAMLAuth(String login_url, String issuer_url, String logout_url, String zaid, String portalId, String display_name) throws IAMException;
	
	/**
	 * Base six parameters plus saml_only, matching the second add overload.
	 */
	public boolean updateClientSAMLAuth(String login_url, String issuer_url, String logout_url, String zaid, String portalId, String display_name, boolean saml_only ) throws IAMException;

	/**
	 * To enable password policy
	 * @param zaid
	 * @param pwdPolicy password policy to be applied
	 * @return
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean enablePasswordpolicy(String zaid, PasswordPolicy pwdPolicy) throws IAMException;		
	
	/**
	 * To disable password policy
	 * @param zaid
	 * @return true if disabled
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean disablePasswordpolicy(String zaid) throws IAMException;
	
	/**
	 * To update password policy
	 * @param zaid
	 * @param pwdPolicy password policy to be applied
	 * @return
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updatePasswordpolicy(String zaid, PasswordPolicy pwdPolicy) throws IAMException;

	/**
	 * Verifies a password for a particular portal process id
	 * @param zaid
	 * @param portalId
	 * @param password
	 * @return true if accepted
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean verifyClientPassword(String zaid, String portalId, String password) throws IAMException;

	/**
	 * The client to remove is identified by the String passed as token.
	 */
	public boolean deleteOAuthClientId(String zaid, String token) throws IAMException;

	/**
	 * To add an user to portal
	 * @param ownerZUID
	 * @param portalID
	 * @param email secondary email of the user
	 * @param first firstname of the user
	 * @param last lastname of the user
	 * @param countryCode countrycode
	 * @param mobile mobilenumber
	 * @return true if user added successfully
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean addUser(String ownerZUID, String portalID, String email, String first, String last, String countryCode, String mobile) throws IAMException;
	
	/**
	 * To delete the client portal
	 * @param zaid
	 * @return true if deleted
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean deleteClientPortal(String zaid) throws IAMException;

	/**
	 * To add the administrator roles for the portal
	 * @param zaid
	 * @param zuid has admin permission
	 * @param role 
	 * @return true if added
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean addPortalAdminUser(String zaid, String zuid, int role) throws IAMException;

	/**
	 * To update the administration roles of the portal
	 * @param zaid
	 * @param portalId
	 * @param role Organization role id of the ZUID to be changed
	 * @return true if updated
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updatePortalAdminUserRole(String zaid, String portalId, int role) throws IAMException;
	
	/**
	 * To delete the administration roles of the portal
	 * @param zaid
	 * @param portalId
	 * @return true if deleted
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean deletePortalAdminUser(String zaid, String portalId) throws IAMException;

	/**
	 * To update the portal status
	 * @param zaid
	 * @param status active status
	 * @return true if updated
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updatePortalstatus(String zaid, boolean status) throws IAMException;
	
	/**
	 * To delete an user
	 * @param zaid
	 * @param userId of the user
	 * @return true if deleted
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean deleteUser(String zaid, String userId) throws IAMException;
	
	/**
	 * To update the account name
	 * @param zaid
	 * @param name
	 * @param portalId
	 * @return true if updated
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updateAccountName(String zaid, String name, String portalId) throws IAMException;
	
	/**
	 * To resend the invitation mail to the pending users
	 * @param zaid
	 * @param email of the user
	 * @param first
	 * @param last
	 * @param portalId
	 * @param ownerZUID requests zuid
	 * @return true if the mail is reinvited
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean reinviteUser(String zaid, String email, String first, String last, String portalId, String ownerZUID) throws IAMException;

	/**
	 * To update the signin policy configuration of the client
	 * @param zuid
	 * @param portalId
	 * @param policyConfiguration
	 * @return true if configuration succeeds
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean changePolicyConfiguration(String zuid, String portalId, Object policyConfiguration) throws IAMException;

	/**
	 * To update the default scopes of the oauth client
	 * @param clientId
	 * @param defaultScopes
	 * @return true if updated
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updateDefaultScopesToClient(String clientId, String[] defaultScopes) throws IAMException;
	
	/**
	 * To update the JS domain of the OAuth 2 client
	 * @param clientId
	 * @param jsDomains
	 * @return true if updated
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updateJSDomain(String clientId, String[] jsDomains) throws IAMException;
	
	/**
	 * To delete the list of user with their emails
	 * @param zaid
	 * @param emails of the user
	 * @return true if deleted
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean deleteUsers(String zaid, String[] emails) throws IAMException;
	
	/**
	 * To update the user mobile of the user
	 * @param zuid
	 * @param orgRole
	 * @param userZUID zuid of the user
	 * @param countryCode country code of the user
	 * @param mobile mobile number of the user
	 * @param portalId
	 * @param clientId
	 * @return true if mobile is updated
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean updateUserMobile(String zuid,  String orgRole, String userZUID, String countryCode, String mobile, String portalId, String clientId) throws IAMException;
	
	/**
	 * Add scopes for Federation login
	 * @param zuid requesting user's zuid
	 * @param scopes List of scopes to be added
	 * @param appId ApplicationID of the application
	 * @return true if number of scopes are added successfully
	 * @throws IAMException if error occurs
	 * 
	 */
	public boolean addFederationLoginCustomScopes(String zuid,List<String> scopes, int appId) throws IAMException;
	
	/**
	 * Fetches the federation login scopes for requesting client
	 * @param zuid requesting user's zuid
	 * @param appId ApplicationID of the application
	 * @return Federation login scopes
	 * @throws IAMException if error occurs
	 * 
	 */
	public String getFederationLoginCustomScopes(String zuid, int appId) throws IAMException;
	
	/**
     * Creates new client portal
     *
     * @param orgType Type of the organization
     * @param clientName Portal's name
     * @param portalURL Domain of the portal
     * @param redirectUrl Return URL
     * @param originUrl Origin URL
     * @return portal id and client id of the created portal
     * @throws IAMException if error occurs
     * 
     */
	@IAMAPIAccessHandler.RoleConfig("restrict")
    public String createPortal(int orgType, String zaid, String clientName, String portalURL, String redirectUrl,
			String originUrl) throws IAMException;

	/**
	 * RoleConfig here is "restrict" with no allowedOrgRoles list, unlike the AuthDomainAPI methods
	 * that list "1,2". It also declares the checked ResourceException, so callers must handle it.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public boolean changeUserStatus(int orgType, String portalId, String userId, boolean status) throws IAMException, ResourceException;

	/**
	 * Chosen over deleteUser(String, String) by the leading int orgType. It declares
	 * ResourceException, which the two-String overload does not.
	 */
	@IAMAPIAccessHandler.RoleConfig("restrict")
	public boolean deleteUser(int orgType, String portalId, String userId) throws IAMException, ResourceException;

	/**
	 * Adds an organization domain to the portal
	 */
	public OrgDomain addPortalOrgDomain(String portalId, String domainName, boolean isVerified, boolean isPrimary) throws IAMException;

	/**
	 * Read counterpart of addPortalOrgDomain, declared here rather than in
	 * ClientPortalAPIAgentCache.
	 */
	public List<OrgDomain> getAllPortalOrgDomains(String portalId) throws IAMException;

	/**
	 * Keyed by the same domainName string passed to addPortalOrgDomain.
	 */
	public boolean deletePortalOrgDomain(String portalId, String domainName) throws IAMException;
	
	/**
     * To send resend the invitation mail to the pending users
     *
     * @param orgType Type of the organization
     * @param zaid Reuesting user's zaid
     * @param adminZaid Admin user's zaid who initiated the call
     * @param email of the user who needs reinvite
     * @param template Template message details
     * @return {@code true} if the mail is reinvited
     * @throws IAMException if error occurs
     * 
     */
	@IAMAPIAccessHandler.RoleConfig("restrict")
    public boolean resendInvitation(int orgType, String zaid, String adminZaid, String email,
			TemplateMessageProto.TemplateMessage template) throws IAMException;

	/**
	 *  Public API to update AppAccount Template
	 * @param orgType Type of the Organization
	 * @param portalId id of the portal.
	 * @param appAccTempId - id of the App Account Template.
	 * @param appAccTemp - Template message details
	 * @return {@code true} if updated else {@code false}
	 * @throws IAMException if error occurs
	 */
    public boolean updateAppAccountTemplate(int orgType, String portalId, int appAccTempId, AccountsProto.Account.AppAccount.Template appAccTemp) throws IAMException;


	/**
	 * The actor is passed explicitly as enabledBy; there is no zaid parameter.
	 */
	public boolean enableSMSViaPhoneBridge(int orgType, String portalId, String enabledBy) throws IAMException;

	/**
	 * Removal is keyed by appId. The read side, getRebrandAttributeValue, looks values up by
	 * attribute name instead.
	 */
	public boolean deleteRebrandAttribute(int orgType, String portalId, String appId) throws IAMException;
	
	/**
	 * Attribute values arrive as a VOMap of Strings.
	 */
	public boolean updateRebrandAttributes(int orgType, String portalId, VOMap<String> attrs) throws IAMException;
	
	/**
	 * orgId is a String here, while AuthDomainAPI takes orgId as long. It uses the same
	 * JWTConfiguration and JWTParams types as AuthDomainAPI.updateJWTConfiguration, but has no
	 * zaid or domain name.
	 */
	public String enableJWTSignin(String orgId, String clientAud, AccountsProto.Account.AuthDomain.JWTConfiguration userRestrictionType, List<AccountsProto.Account.AuthDomain.JWTConfiguration.JWTParams> jwtParams) throws IAMException;
	
	/**
	 * Keyed only by orgId. AuthDomainAPI.deleteJWTConfiguration instead needs a zaid and a
	 * domainName.
	 */
	public boolean disableJWTSignin(String orgId) throws IAMException;

}
