package com.adventnet.iam;

import com.adventnet.iam.iterators.VOIterator;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * OrgAPI provides the functionality to access the organizations
 *  and all related operations such as adding / removing users 
 * to the organization, managing organizational locations etc., 
 * Every organization associated with a unique user called
 *  "Screen Name (ZUID)", the ZUID can be used to identify an organization. 
 * 
 */
@AccessControlMetaData.orgadmin
public interface OrgAPI extends OrgAPIAgentCache{

	/**
	 * Adds a new organization to the system. 
	 * APIKey is mandatory to use this method.<br>
	 *
	 * @param orgName Organization's name: 03-20 short alphabetical name to identify the organization. 
Special characters except "_" (underscore) hyphen "-" are not allowed. No space allowed. Name would be used for account creation. 
Ex:- FirstOrg Organization name as specified by the owner 
	 * @param orgDisplayName a string
	 * @param orgDomainName Email ID's domain name which must match with organization's domain name added earlier.
	 * @param ownerEmailId Owner's email ID should be registered 
	 * @param urlScreenName a string
	 * @return Identifier of the added organization.
	 * @throws IAMException When service is unavailable or invalid parameters are passed.
	 */
		@AccessControlMetaData.skipaccesscheck
	long addOrg(String orgName, String orgDisplayName, String orgDomainName,
			String ownerEmailId, String urlScreenName) throws IAMException;
	
	/**
	 * Adds a new organization to the system. APIKey is mandatory to use this
	 * method.<br>
	 *
	 * @param orgName Organization's name as specified by the owner
	 * @param orgDisplayName a String
	 * @param loginId Owner User Id
	 * @param ownerEmailId Owner's email ID should be registered 
	 * @param urlScreenName The URL to use for organization operations.
Specified string has to follow alphabets, digits and few special characters (_ and -). No space is allowed. 
Should be atleast 3 characters containing atleast 2 alpha values. 
	 * @return Identifier of the added organization.
	 * @throws IAMException When service is unavailable or invalid parameters are passed.
	 */
		@AccessControlMetaData.skipaccesscheck
	long addOrg(String orgName, String orgDisplayName, long loginId,
			String ownerEmailId, String urlScreenName) throws IAMException;

	/**
	 * Adds a new domain as aliased domain to the given organization. APIKey is
	 * mandatory to use this method.<br>
	 * 
	 * Aliased domains could be provided typically in case of acquired companies
	 * or other domain on a secondary nature.
	 * 
	 * Aliased domain needs not to be verified. Verification is mandatory only
	 * for the domain for which organization was create.
	 * 
	 * @param orgId Organization identifier.
	 * @param domainName domain name to add
	 * @param domainType domain type
	 * @param setAsPrimaryDomain a boolean
	 * @return True if domain added.
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	boolean addOrgAliasedDomain(long orgId, String domainName, String domainType, boolean setAsPrimaryDomain)
			throws IAMException;
	
	/**
	 * Adds a new physical address of the organization. The name of the
	 * location should be unique. If location name is outside the possible
	 * values, APIKey will be appended with the given location name.
	 * 
	 * Once a new location is added. The default location will be changed to the
	 * new location name.
	 * 
	 * @param orgId
	 * @param location a string
	 * @param addr Address details
	 * @param primary a boolean
	 * @return True, if location is added
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	boolean addOrgLocation(long orgId, String location,Address addr, boolean primary)
			throws IAMException;

	/**
	 * This overload omits the primary flag. The location name is still expected to be unique
	 * within the organization, as for the four-argument form.
	 */
	boolean addOrgLocation(long orgId, String location,Address addr)
	throws IAMException;

	/**
	 * This has no method-level access annotation, so only the interface-wide orgadmin annotation
	 * applies to it.
	 */
	boolean deleteOrg(long orgId)throws IAMException;
	
	/**
	 * Removes an existing domain from the organization. The remove request will
	 * be success only when there are no users associated with the given domain.
	 * 
	 * @param orgId
	 * @param orgDomain
	 * @return True if domain removed.
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgadmincustom(args = { 7 })
	boolean deleteOrgDomain(long orgId,String orgDomain)throws IAMException;

	/**
	 * Removes the organization physical location.
	 * 
	 * @param orgId
	 * @param location
	 * @return True, if location is removed.
	 * @throws IAMException
	 */
	boolean deleteOrgLocation(long orgId,String location)throws IAMException;
	
	
	/**
	 * Removes existing organization logo.
	 * 
	 * @param orgId
	 * @return True if logo deleted.
	 */
	boolean deleteOrgLogo(long orgId)throws IAMException;

	/**
	 * Set the given domain as primary domain of the organization. Primary
	 * domain could be used directly for further service activation.
	 * 
	 * @param orgDomain a string
	 * @param setAsPrimaryDomain a boolean
	 * @return True if domain updated as primary.
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgadmincustom(args = {7} )
	boolean setAsPrimaryDomain(String orgDomain,boolean setAsPrimaryDomain)throws IAMException;

	/**
	 * Updates the verification status of the given organization domain.
	 * 
	 * @param orgDomain a string
	 * @param isVerified a boolean
	 * @param userId a long
	 * @return True if domain verification is updated.
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgadmincustom(args = {7} )
	boolean updateDomainVerification(String orgDomain,boolean isVerified,long userId)throws IAMException;
	
	/**
	 * Set the given email ID as organization point of contact. If the email id
	 * no associated with any account then an account will be activated for
	 * further service integration.
	 * 
	 * @param orgId
	 * @param emailID
	 * @return True, if primary contact updated.
	 * @throws IAMException
	 */
	boolean updateOrgContact(long orgId,long emailID)
			throws IAMException;

	/**
	 * Updates organization friendly name. Current friendly name will be
	 * replaced with the given new name.
	 * 
	 * @param orgId
	 * @param displayName
	 * @return True, if name updated.
	 * @throws IAMException
	 */
	
	boolean updateOrgDisplayName(long orgId,String displayName)throws IAMException;
	
	/**
	 * Updates organization name. Display name will be changed to the new name.
	 * If account name is empty in the request, then the existing value
	 * (previously added) must be used.
	 * 
	 * @param orgId
	 * @param orgName
	 * @param optional
	 * @param alternateOrgName
	 * @param userId
	 * @return True, if org name is updated
	 * @throws IAMException
	 */
	
	boolean updateOrg(long orgId,String orgName,String optional,String alternateOrgName,long userId)throws IAMException;
	
	/**
	 * Update organization's account screen name. Existing screen name will be
	 * replaced with the given value.
	 * 
	 * @param orgId
	 * @param screenName
	 * @return True, if screen name is updated
	 * @throws IAMException
	 */
	
	boolean updateOrgScreenName(long orgId,String screenName)throws IAMException;
	
	/**
	 * Update the organization location details for the given location name
	 * using the parameters in the request.
	 * 
	 * @param orgId
	 * @param locationName
	 * @param addr Address details
	 * @return True, if address details updated.
	 * @throws IAMException
	 */
	
	boolean updateOrgLocation(long orgId,String locationName,Address addr)
			throws IAMException;
	
	
	/**
	 * Update the organization location details for the given location name to
	 * the specified location primary flag (Specifying true marks the primary flag for the
	 * given location and updates all other locations as secondary).
	 * 
	 * @param orgId
	 * @param locationName
	 * @param primary
	 * @return True, if location updated as primary.
	 * @throws IAMException
	 */
	boolean updateOrgLocationPrimary(long orgId,String locationName,boolean primary)throws IAMException;

	/**
	 * Renames the given organization location.
	 * 
	 * @param orgId
	 * @param locationName
	 * @param newLocationName
	 * @return True, if location name is updated.
	 * @throws IAMException
	 */
	boolean updateOrgLocationName(long orgId,String locationName,String newLocationName)throws IAMException;
	
	/**
	 * Invite the given email address to become a member in the organization.
	 * Email address must follow the valid email domain of the concerned
	 * organization.
	 * 
	 * @param orgId a long
	 * @param emailID a string
	 * @param isAdmin a boolean
	 * @param designation Employee designation
	 * @param baseUrl by using this the accounts (OU, Invitation etc) url in invitation email will be drafted with this base url
	 * @throws IAMException
	 */
	void inviteUser(long orgId,String emailID,boolean isAdmin, String designation, String baseUrl)throws IAMException;

	/**
	 * Send invitation to the given email addresses to become a member in the
	 * organisation. Email addresses must follow the valid email domain of the
	 * concerned organisation.
	 * 
	 * @param orgId a long
	 * @param EmailIds a string array
	 * @param isAdmin a boolean
	 * @param designation Employee designation
	 * @param baseUrl by using this the accounts (OU, Invitation etc) url in invitation email will be drafted with this base url
	 * @throws IAMException
	 */
	void inviteUsers(long orgId,String[] EmailIds,boolean isAdmin, String designation, String baseUrl)throws IAMException;
	
	/**
	 * Cancel the invitation sent to the given email address for membership in
	 * the organization. Users could request invitation cancellation if they are
	 * receiving the invitation mail from the organization with whom they do not
	 * have any association or expects or if they want.
	 * 
	 * @param userId
	 * @param inviteeEmailId
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgusercustom
	void deleteInvitation(long userId,String inviteeEmailId)throws IAMException;
	
	/**
	 * Removes the user membership in the organization. Owner of the organization
	 * cannot be removed.
	 * 
	 * @param orgId
	 * @param emailID
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgadmincustom(args = { 1, 2 })
	void removeUserFromOrg(long orgId,long emailID)throws IAMException;
	
	/**
	 * Allow organization members to access your account(s) from the given IP
	 * address.
	 * 
	 * @param orgId
	 * @param remoteAddress
	 * @return True, if allowed IP address is added
	 * 
	 * @throws IAMException
	 */

	boolean addAllowedIP(long orgId,String remoteAddress)throws IAMException;

	/**
	 * Allow organization members to access your account(s) from the given IP
	 * range.
	 * 
	 * @param orgId
	 * @param startIP
	 * @param endIP
	 * @return True, if allowed IP range is added
	 * @throws IAMException
	 */
	boolean addAllowedIPRange(long orgId,String startIP,String endIP)throws IAMException;
	
	/**
	 * If the given IP address is private address type, then the user role and
	 * destination IP (from given IP address) have to be given if hosting
	 * organization is other than the default hosting organization. In this case,
	 * separate configuration (likely VPN configuration) has to be done in order
	 * to reflect the IP assignment.
	 * 
	 * 
	 If the IP address is public address type, then by default the members of the
	 * concerned domain could access the account from this IP address. Other
	 * users from other domains could access the account from this IP address as
	 * well if hosting organization is the default hosting organization.
	 * 
	 * If the given IP address is private address type and hosting organization
	 * is the default hosting organization, then organization members of the domain
	 * concerned could access the account from this IP address (if added as
	 * allowed ip list).
	 * 
	 * Private address type should be specified at the "html/body/parameter/role"
	 * and "html/body/parameter/destination-ip" tags. User role may be "organization
	 * member - default", "organization admin", "power user", "zoho user",
	 * "zoho admin". If other than user role, it must be under
	 * "org-member".
	 * 
	 * Public address type could be specified at "html/body/parameter/role" as
	 * "public".
	 * 
	 * Syntax for IPV4: Both Public address or Private address follows same
	 * syntax x.x.x.x (following Class A, B, C).
	 * 
	 * E.g.:- 10.0.0.*
	 * 
	 * @param orgId
	 * @param userRole
	 * @param remoteAddress
	 * @return True, if allowed IP is added.
	 * @throws IAMException
	 */
	boolean addAllowedIP(long orgId,int userRole,String remoteAddress)throws IAMException;
	
	/**
	 * If the given IP address is private address type, then the user role and
	 * destination IP (from given IP address) have to be given if hosting
	 * organization is other than the default hosting organization. In this case,
	 * separate configuration (likely VPN configuration) has to be done in order
	 * to reflect the IP assignment.
	 * 
	 * If the IP address is public address type, then by default the members of
	 * the concerned domain could access the account from this IP address. Other
	 * users from other domains could access the account from this IP address as
	 * well if hosting organization is the default hosting organization.
	 * 
	 * If the given IP address is private address type and hosting organization
	 * is the default hosting organization, then organization members of the domain
	 * concerned could access the account from this IP range (if added as
	 * allowed ip list).
	 * 
	 * Private address type should be specified at the "html/body/parameter/role"
	 * and "html/body/parameter/destination-ip" tags. User role may be "organization
	 * member - default", "organization admin", "power user", "zoho user",
	 * "zoho admin". If other than user role, it must be under
	 * "org-member".
	 * 
	 * Public address type could be specified at "html/body/parameter/role" as
	 * "public".
	 * 
	 * Syntax for IPV4: Both Public address or Private address follows same
	 * syntax x.x.x.x (following Class A, B, C).
	 * 
	 * E.g.:- 10.0.0.*
	 * 
	 * @param orgId
	 * @param userRole
	 * @param startIP
	 * @param endIP
	 * @return True, if allowed IP range is added
	 * @throws IAMException
	 */
	boolean addAllowedIPRange(long orgId,int userRole,String startIP,String endIP)throws IAMException;
	
	/**
	 * Set password policy option for organization. Currently administrator need
	 * to be use this functionality to enhance organization's password
	 * effectiveness.
	 * 
	 * @param orgId
	 * @param policy Available values are very_weak, weak, moderate, strong, very_strong.
	 * @return True, if policy is added
	 * @throws IAMException
	 */
	
	boolean addPasswordPolicy(long orgId,PasswordPolicy policy)
			throws IAMException;
    
    /**
	 * This method allows user to delete the organization's password policy.
	 * 
	 * @param orgId
	 * @return True, if organization password policy is removed.
	 * @throws IAMException
	 */
    boolean deletePasswordPolicy(long orgId)
			throws IAMException;
	
    /**Removes all configured IP address / range for organization. Once removed
	 * it allows access to user for organization account(s) from any
	 * destination.
	 * 
	 * @param orgId
	 * @return True
	 * @throws IAMException
	 */
	boolean deleteAllAllowedIPRangeForOrg(long orgId)throws IAMException;
	
	/**
	 * Removes the IP address / range configured for the given organization
	 * member role. Once removed it allows access to users for organization
	 * account(s) from any destination.
	 * 
	 * @param orgId
	 * @param userRole
	 * @return True
	 * @throws IAMException
	 */
	boolean deleteAllAllowedIPRangeForOrgUserRole(long orgId,int userRole)throws IAMException;
	
	/**
	 * Removes the given IP configuration from organization. To delete single IP
	 * configuration the startIP and endIP should be same.
	 * 
	 * @param orgId
	 * @param rangeId
	 * @param startIP
	 * @param endIP
	 * @return True, if the allowed IP / IP range is deleted
	 * @throws IAMException
	 */
	boolean deleteAllowedIPRange(long orgId,long rangeId, Long startIP, Long endIP)throws IAMException;
	
	/**
	 * Add new SAML configuration to a domain. This action needs to be performed
	 * by domain administrator.
	 * 
	 * @param orgId
	 * @param entityID
	 * @param ssoURL
	 * @param sloURL
	 * @param validationFactor
	 * @param certificate
	 * @param enabled
	 * @return True, if saml authentication type is added
	 * @throws IAMException
	 */
	boolean addOrgSAMLAuth(long orgId,String entityID,String ssoURL,String sloURL,String validationFactor,String certificate,boolean enabled)throws IAMException;
	
	/**
	 * Update SAML configuration to a domain. This action needs to be performed
	 * by domain administrator.
	 * 
	 * @param orgId
	 * @param entityID
	 * @param ssoURL
	 * @param sloURL
	 * @param validationFactor
	 * @param certificate
	 * @param enabled
	 * @param splitMode
	 * @return True, if saml authentication type is updated
	 * @throws IAMException
	 */
	boolean updateOrgSAMLAuth(long orgId,String entityID,String ssoURL,String sloURL,String validationFactor,String certificate,boolean enabled, boolean splitMode)throws IAMException;
	
     /**
	 * Update SAML for the domain. This action needs to be performed by domain
	 * administrator.
	 * 
	 * @param orgId
	 * @param entityID
	 * @param ssoURL
	 * @param sloURL
	 * @param validationFactor
	 * @param certificate
	 * @param enabled
	 * @param splitMode
	 * @param displayImage
	 * @return True, if saml authentication type is enabled
	 * @throws IAMException
	 */
	boolean updateOrgSAMLAuth(long orgId,String entityID,String ssoURL,String sloURL,String validationFactor,String certificate,boolean enabled, boolean splitMode, boolean displayImage)throws IAMException;
	
	/**
	 * Update SAML for the domain. This action needs to be performed by domain
	 * administrator.
	 * 
	 * @param orgId
	 * @param entityID
	 * @param ssoURL
	 * @param sloURL
	 * @param validationFactor
	 * @param certificate
	 * @param splitMode
	 * @param displayImage
	 * @return True, if saml authentication type is enabled
	 * @throws IAMException
	 */
	boolean updateOrgSAMLAuth(long orgId,String entityID,String ssoURL,String sloURL,String validationFactor,String certificate,String splitMode,String displayImage)throws IAMException;
	
	/**
	 * Removes existing SAML configuration information for a domain. This action
	 * needs to be performed by domain administrator.
	 * 
	 * @param orgId
	 * @return True, if saml authentication type is removed. 
	 * @throws IAMException
	 */
	boolean deleteOrgSAMLAuth(long orgId)throws IAMException;
	
	/**
	 * Removes existing SAML configuration information for a domain. This action
	 * needs to be performed by domain administrator.
	 * 
	 * @param orgId
	 * @param entityID
	 * @return True, if saml authentication type is removed.
	 * @throws IAMException
	 */
	boolean deleteOrgSAMLAuth(long orgId, String entityID)throws IAMException;
	
	/**
	 * Update SAML for the domain. This action needs to be performed by domain
	 * administrator.
	 * 
	 * @param orgId
	 * @param entityID
	 * @param ssoURL
	 * @param sloURL
	 * @param validationFactor
	 * @param certificate
	 * @param splitMode
	 * @return True, if saml authentication type is enabled.
	 * @throws IAMException
	 */
	boolean updateOrgSAMLAuth(long orgId, String entityID, String ssoURL, String sloURL, String validationFactor, String certificate, String splitMode)throws IAMException;

	
	/**
	 * Get the list of organization for which the partner is currently assigned.
	 * 
	 * @param orgId A long: Partner identifier.
	 * @param suggest
	 * @param startIndex
	 * @param maximum
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	List<Org> getPartnersOrgs(long orgId,String suggest,int startIndex,int maximum) throws IAMException; 

	
	/**
	 * Get the list of organization domains for which the partner is using this
	 * domain for organization registration.
	 * 
	 * @param orgId A long: Partner identifier.
	 * @param suggest
	 * @param startIndex
	 * @param maximum
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	List<OrgDomain> getPartnersOrgDomains(long orgId,String suggest,int startIndex,int maximum)  throws IAMException; 
	
	/**
	 * Update the email address of the organization for using this email address
	 * as primary contact of the organization.
	 * 
	 * @param orgId
	 * @param emailId
	 * @return True, if email updated
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	boolean updatePartnersOrgEmail(long orgId,String emailId)  throws IAMException;
	
	/**
	 * Assigns an organization to a partner . Assigning an organization overrides the
     * Partners relationship to a domain (if any).
	 * 
	 * @param orgId
	 * @param uniqueName
	 * @param displayName
	 * @param domainName
	 * @param emailId
	 * @param phone
	 * @param country
	 * @return ZUID of the newly created organization
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	long addPartnersOrg(long orgId,String uniqueName,String displayName,String domainName,String emailId,String phone,String country) throws IAMException; 
	
	/**
	 * Assigns an organization to a partner. Assigning an organization overrides the
     * Partners relationship to a domain (if any).
	 * 
	 * @param orgId
	 * @param uniqueName
	 * @param displayName
	 * @param domainName
	 * @param emailId
	 * @param phone
	 * @param country
	 * @param timeZone
	 * @param defOwnerAcc
	 * @return ZUID of the newly created organization
	 * @throws IAMException When service is unavailable or invalid parameters
	 *             are passed.
	 */
	long addPartnersOrg(long orgId,String uniqueName,String displayName,String domainName,String emailId,String phone,String country,String timeZone, boolean defOwnerAcc) throws IAMException;

	/**
	 * The name is a plain string, so the compiler does not check it. Renaming or moving
	 * getOrgUsers in OrgAPIAgentCache leaves this reference dangling with no build error. The
	 * target is the paged (orgId, index, limit) reader.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUsers")
	Iterator<User> getOrgUsersIterator(long orgId) throws IAMException;

	/**
	 * This overload names the same method string as the one above. The role-filtered target is the
	 * four-argument getOrgUsers(orgId, index, limit, role) in OrgAPIAgentCache, so both overloads
	 * there must keep their names.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUsers")
	Iterator<User> getOrgUsersIterator(long orgId, int role) throws IAMException;

	/**
	 * The string must match getOrgUserLites in OrgAPIAgentCache exactly. It returns UserLite
	 * rather than User, so pointing it at getOrgUsers would mismatch the element type.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUserLites")
	Iterator<UserLite> getOrgUserLitesIterator(long orgId) throws IAMException;

	/**
	 * This is the role-filtered form. It relies on getOrgUserLites(orgId, index, limit, role)
	 * staying under the same method name in OrgAPIAgentCache.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgUserLites")
	Iterator<UserLite> getOrgUserLitesIterator(long orgId, int role) throws IAMException;
	
	/**
	 * This is a batch lookup keyed by an array of user identifiers, as opposed to the paged
	 * getOrgUserLites readers. It carries the same IAMAgentAPI marker as getOrg and
	 * getAllOrgDomain.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	Collection<UserLite> _getOrgUserLites(long orgId, Long[] userIds) throws IAMException;
	
	/**
	 * Assign an organization as a partner organization. Once assigned, channel
	 * partners are allowed to assign an organization.
	 * 
	 * @param orgId
	 * @return True, if organization converted to partner organization.
	 * @throws IAMException
	 * 
	 */
	boolean assignAsPartnerOrg(long orgId)  throws IAMException;
	
	/**
	 * Removes the role of an organization as a partner organization.
	 * 
	 * @param orgId
	 * @throws IAMException
	 * 
	 */
	boolean removePartnerOrg(long orgId)  throws IAMException;
	
	/**
	 * Assign an organization as an inner organization of a partner. Once assigned, 
	 * it does not allow further assigning of organization to be done by partner organization.
	 * 
	 * @param orgId(inner)
	 * @param partnerId(outer)
	 * @return True, if organization converted as inner organization.
	 * @throws IAMException
	 * 
	 */
	boolean assignOrgUnderPartner(long orgId, long partnerId)  throws IAMException;
	
	/**
	 * Removes the inner organization relationship.
	 * 
	 * @param orgId(inner)
	 * @param partnerId(outer)
	 * @return True, if organization is removed from partner organization.
	 * @throws IAMException
	 * 
	 */
	boolean removeOrgFromPartner(long orgId, long partnerId)  throws IAMException;
	
	/**
	 * This method allows to get the count of child organizations exist for the
	 * specified parent organization. Organization could act as parent
	 * organization if it is an partner organization and or on-boarding other
	 * organizations using suggest domain operation.
	 * 
	 * @param parentOrgId
	 * @return Returns the count of inner organizations.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	long getChildOrgCount(long parentOrgId)  throws IAMException;

	/**
	 * This method returns central organization data associated with the
	 * specified organization identifier. Performing the
	 * "users_conflict" operation with "skip_conflict" as set to false usually
	 * replies with an exception "organization_has_users_with_conflict_emails".
	 * This method could be used to find out the conflict users for further
	 * processing. API users have to restrict themselves with option to specify
	 * domain type only "current".
	 * 
	 * @param orgId
	 * @return Returns the organization conflict data.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	CentralOrgData getOrgConflictData(long orgId)  throws IAMException;
	
	/**
	 * This method allows to check whether service organization could be created
	 * by associating with specified organization or not. Service organization
	 * can be associated with only one organizations.
	 * 
	 * @param orgId
	 * @param serviceDomainName
	 * @param serviceOrgId
	 * @return True, if service organization is valid and not associated with any
	 *         organization before.
	 * @throws IAMException
	 * 
	 */
   boolean isAllowedToCreateAppAccount(long orgId, String serviceDomainName,int serviceOrgId)  throws IAMException;
   
   /**
    * This method allows to associate an service organization to the specified
    * organization.
    * 
    * @param serviceId
    * @param orgId
    * @param serviceOrgId
    * @return True, once associated.
    * @throws IAMException
    * 
    */
   boolean associateServiceOrgToOrg(int serviceId, long orgId, int serviceOrgId)  throws IAMException;
   
   /**
    * First grand saml administrator to adds information of registered email ID
    * with one form of a service and later the same email ID could be forced
    * only to use SAML for authentication for accessing other service the
    * organization is using.
    * 
    * @param emailId
    * @param orgId
    * @param serviceId
    * @return True
    * @throws IAMException
    * 
    */
boolean addInvitedEmailId(String emailId, long orgId, int serviceId)  throws IAMException;
   
/**
 * This is the counterpart of addInvitedEmailId, but it is keyed only by email and organization,
 * with no service identifier.
 */
boolean deleteInviteEmailIdOrg(String emailId, long orgId)  throws IAMException;

	/**
	 * The invited detail is keyed by service, organization and email. The role is an int passed
	 * through as given.
	 */
	boolean addInvitedUserDetail(int invitedSrvId, long orgId, String email, int role, String recruitId) throws IAMException;

	/**
	 * This takes the same service, organization and email key as addInvitedUserDetail. Only the
	 * trailing string argument differs in name.
	 */
	boolean updateInvitedUserDetail(int inviteSrvId, long orgId, String email, int role, String con) throws IAMException;
	
	/**
	 * The parameter list is identical to getInvitedUserDetails(int, long, String[]) in
	 * OrgAPIAgentCache. This one carries the IAMAgentAPI marker, so keep the two signatures
	 * aligned when changing either.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	List<AccountsProto.Account.Invitation> _getInvitedUserDetails(int srvId, long orgId, String[] authSrvId) throws IAMException;
	
	/**
	 * Identifiers come as a boxed Long array so several users can be handled in one call. The
	 * boolean decides the mail part independently of the user restore.
	 */
	boolean restoreDeletedUsers(int serviceID, long orgId, String displayClassName, Long[] gmailIds, boolean restoreMails) throws IAMException;

	/**
 	 * Use this method to invite organisation for users.
 	 * @param orgId
	 * @param partnerId
	 * @param invitationEmails
	 * @param isAdmin
	 * @param designation
	 * @param baseUrl
	 * @param supportedParams
	 * @throws IAMException
	 */
	void inviteOrg(Long orgId, Long partnerId, List<String> invitationEmails, boolean isAdmin, String designation, String baseUrl, VOMap<Object> supportedParams) throws IAMException;
	
	/**
	 * The target string names the paged getOrgInvitations(orgId, start, limit) in
	 * OrgAPIAgentCache. A rename there is not caught at compile time.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgInvitations")
	Iterator<OrgInvitation> getOrgInvitationIterator(long orgId) throws IAMException;

	/**
	 * This is the role-filtered iterator. It depends on the four-argument getOrgInvitations(orgId,
	 * start, limit, role) keeping the shared method name.
	 */
	@VOIterator.UseVOIterator(type = "method", name = "com.adventnet.iam.OrgAPIAgentCache.getOrgInvitations")
	Iterator<OrgInvitation> getOrgInvitationIterator(long orgId, int role) throws IAMException;

	/**
	 * This is a batch lookup of invitations by invited email addresses, separate from the paged
	 * getOrgInvitations.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public Collection<OrgInvitation> _getOrgInvitations(long orgId, String[] emailIds) throws IAMException;
	
	/**
	 * This applies one time zone string to every user of the organization in a single call, rather
	 * than user by user.
	 */
	public boolean updateTimeZoneForAllOrgUsers(long orgId, String timeZone) throws IAMException;
	
	/**
	 * The policy is written as a name/value pair of strings, while getOrgPolicy reads it back as a
	 * typed OrgPolicy object.
	 */
	public boolean updateOrgPolicy(long orgId, String policyName, String policyValue) throws IAMException;
	
	/**
	 * This identifies the user by zuId, unlike removeUserFromOrg, which takes a long named
	 * emailID. The boolean is a separate choice made by the caller.
	 */
	void dissociateUserFromOrg(long orgId, long zuId, boolean sendInvitation) throws IAMException;

	/**
	 * The organization identifier is a String here, unlike the long used by most methods in this
	 * interface. The method returns the created OrgDomain rather than a boolean.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.DOMAIN_MANAGEMENT)
	OrgDomain addOrgDomain(String orgId, String domain, boolean isVerified, boolean primary) throws IAMException;

	/**
	 * This is a batch lookup of specific domains by name. getAllOrgDomain, by contrast, returns
	 * every domain of the organization.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	List<OrgDomain> _getOrgDomains(long orgId, List<String> domainNames) throws IAMException;

	/**
	 * orgId is a String here, as in addOrgDomain. Both require the DOMAIN_MANAGEMENT role
	 * configuration.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.DOMAIN_MANAGEMENT)
	boolean verifyOrgDomain(String orgId, int verificationType, String domainName) throws IAMException;

	// ============================= ORG DESIGNATION ==================================

	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.USER_MANAGEMENT)
	String upsertOrgDesignation(String orgId, AccountsProto.Account.Designations designation) throws IAMException;

	/**
	 * The designation is addressed by its String identifier, the same kind of value
	 * upsertOrgDesignation returns.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.USER_MANAGEMENT)
	boolean deleteDesignation(String orgId, String designationId) throws IAMException;

	/**
	 * Paging arguments come limit first, then offset. This is the reverse of the index-then-limit
	 * order of getOrgUsers, so swapped arguments still compile.
	 */
	AccountsProto.Account.Designations[] getAllDesignation(String orgId, int limit, int offset, boolean ascending) throws IAMException;

	/**
	 * This is a single lookup by identifier and returns one Designations object.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.USER_MANAGEMENT)
	AccountsProto.Account.Designations getDesignationById(String orgId, String designationId) throws IAMException;

	/**
	 * This is a single lookup by designation name instead of identifier.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.USER_MANAGEMENT)
	AccountsProto.Account.Designations getDesignationByName(String orgId, String designationName) throws IAMException;

	/**
	 * This is the array form of getDesignationById for several identifiers in one call.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.USER_MANAGEMENT)
	AccountsProto.Account.Designations[] getDesignationsByIds(String orgId, String[] designationIds) throws IAMException;

	/**
	 * This is the array form of getDesignationByName for several names in one call.
	 */
	@IAMAPIAccessHandler.RoleConfig(operation = AccountsConstants.AppRoleOperation.USER_MANAGEMENT)
	AccountsProto.Account.Designations[] getDesignationsByNames(String orgId, String[] designationNames) throws IAMException;
}
