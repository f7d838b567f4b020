package com.adventnet.iam;

import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.rmi.Remote;
import java.util.Collection;
import java.util.List;

/**
 * Read operations shared with OrgAPI live here, and OrgAPI extends this interface. The VOIterator
 * strings in OrgAPI refer to methods of this interface by fully qualified name. Extending
 * java.rmi.Remote marks it as a remote interface, so arguments and results must be serializable
 * when it is called over RMI.
 */
public interface OrgAPIAgentCache extends Remote {
	
	/**
	 * This method allows to get list of domain detail (both verified and non
	 * verified domain details) added to the organization.
	 * 
	 * @param orgId
	 * @throws IAMException
	 * 
	 */
	@AccessControlMetaData.orgmembercustom
	@IAMAPIAccessHandler.IAMAgentAPI
	List<OrgDomain> getAllOrgDomain(long orgId) throws IAMException;
	
	/**
	 * This method returns all location details (all physical location details)
	 * added for the organization.
	 * 
	 * @param orgId
	 * @throws IAMException
	 * 
	 */
	
	@AccessControlMetaData.orgmembercustom
	List<OrgLocation> getAllOrgLocation(long orgId) throws IAMException;
	
	/**
	 * This method returns Organization details.
	 * 
	 * @param orgId
	 * @return Return organization details object.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	@IAMAPIAccessHandler.IAMAgentAPI
	Org getOrg(long orgId) throws IAMException;

	/**
	 * Getting Organization details by OrgName 
	 * @param orgName
	 * @return Return organization details object.
	 * @throws IAMException When service is unavailable or invalid parameters are passed.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom(args = { 8 })
	Org getOrg(String orgName) throws IAMException;

	/**
	 * This method allows to get an organization object for the specified
	 * organizational domain.
	 * 
	 * @param domainName
	 * @return Returns organization domain detail object.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom(args = { 7 })
	OrgDomain getOrgDomain(String domainName) throws IAMException;

		/**
	 * This method allows user to get the total count of users in an organization.
	 * 
	 * @param orgId
	 * @return Returns total count of users in organization.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	long getOrgUsersCount(long orgId) throws IAMException;

	/**
	 * This is the role-filtered count. Pair it with getOrgUsers(orgId, index, limit, role) when
	 * sizing pages for one role.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	long getOrgUsersCount(long orgId, int role) throws IAMException;

	/**
	 * This is a single-location read with the same access annotation as getAllOrgLocation. The
	 * String argument is the lookup key.
	 */
	@AccessControlMetaData.orgmembercustom
	@IAMProxy.ProxyThreadLocalStore
	OrgLocation getOrgLocation(long orgId, String country) throws IAMException;

	/**
	 * This method allows to check whether the domain name added for the organization 
	 * (either verified or un-verified, we will not be considering what are the
	 * domains added to the organization).
	 * 
	 * @param domainName
	 * @return Returns True, the given domain added to any of the organization else False.
	 * @throws IAMException
	 * 
	 */
	 @AccessControlMetaData.orgmembercustom(args = { 7 })
	boolean isOrgDomainExist(String domainName) throws IAMException;
	
	/**
	 * This method allows to check whether the specified screen name is already existing in the system or not. 
	 * We will not check whether the screen name was added as user or orgs as both will be unique.
	 * 
	 * @param screenName
	 * @return Returns True, if the specified screen name already added to any of user or organization.
	 * @throws IAMException
	 * 
	 */
	@AccessControlMetaData.orgmembercustom(args = { 8 })
	boolean isOrgScreenNameExist(String screenName) throws IAMException;
	
	/**
	 * Returns organization policy configuration.
	 * 
	 * @param orgId
	 * @return Returns the organization policy object.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	@IAMAPIAccessHandler.IAMAgentAPI
	OrgPolicy getOrgPolicy(long orgId) throws IAMException;

	/**
	 * This method allows to get primary organization domain object.
	 * 
	 * @param orgId
	 * @return Returns primary organization domain detail object.
	 * @throws IAMException
	 * 
	 */
	
	@AccessControlMetaData.orgmembercustom
	@IAMProxy.ProxyThreadLocalStore
	OrgDomain getPrimaryOrgDomain(long orgId) throws IAMException;
	
	/**
	 * This method allows user to get list of allowed IP addresses / IP ranges
	 * configured by administrator. Currently there no restriction on who can
	 * use this API.
	 * 
	 * @param orgId
	 * @return Returns list of allowed ip list.
	 * @throws IAMException
	 * 
	 */
	List<OrgIPRange> getAllowedIPsForOrg(long orgId) throws IAMException;

	/**
	 * This method returns organization password policy object.
	 * 
	 * @param orgId
	 * @return Returns the organization password policy object.
	 * @throws IAMException
	 * 
	 */
	@IAMProxy.ProxyThreadLocalStore
	@AccessControlMetaData.orgmembercustom
	PasswordPolicy getPasswordPolicy(long orgId) throws IAMException;
	
	/**
	 * This method allows to check if the organization has password policy
	 * exists or not.
	 * 
	 * @param orgId
	 * @return Returns True, if password policy is added else False.
	 * @throws IAMException
	 * 
	 */
	@AccessControlMetaData.orgmembercustom
	boolean isPasswordPolicyExists(long orgId) throws IAMException;
	
	/**
	 * This is referenced by name from getOrgUsersIterator in OrgAPI. Renaming it or reordering
	 * index and limit breaks those iterators without a compile error.
	 */
	Collection<User> getOrgUsers(long orgId,int index,int limit) throws IAMException;
	
	/**
	 * This is the role-filtered page read. It is the target of the two-argument
	 * getOrgUsersIterator through the shared method name string.
	 */
	Collection<User> getOrgUsers(long orgId,int index,int limit,int role) throws IAMException;
	
	/**
	 * This is referenced by name from getOrgUserLitesIterator in OrgAPI. Keep the name and the
	 * index-then-limit order stable.
	 */
	Collection<UserLite> getOrgUserLites(long orgId,int index,int limit) throws IAMException;
	
	/**
	 * This is the role-filtered UserLite page read used by the role overload of
	 * getOrgUserLitesIterator.
	 */
	Collection<UserLite> getOrgUserLites(long orgId,int index,int limit,int role) throws IAMException;
	
	/**
	 * This method allows to check whether the organization logo exists.
	 * @param orgId
	 * @return Returns True, if organization logo exists.
	 * @throws IAMException
	 */
	@AccessControlMetaData.orgmembercustom
	boolean isOrgLogoExist(long orgId) throws IAMException;
	
	/**
	 * This lists all invitations for a user and uses orgmembercustom. The single-invitation read
	 * below uses orgusercustom.
	 */
	@AccessControlMetaData.orgmembercustom
	List<OrgInvitation> getUserInvitations(long userId) throws IAMException;
	
	/**
	 * This method allows to get invitation details based on the user identifier
	 * and invited email address.
	 * 
	 * @param userId
	 * @param emailId
	 * @throws IAMException
	 * 
	 */
	@AccessControlMetaData.orgusercustom
	OrgInvitation getUserInvitation(long userId,String emailId)  throws IAMException;
	
	/**
	 * This method allows to check if the email address is a part of the
	 * organization's domain name or not.
	 * 
	 * @param orgId
	 * @param emailId
	 * @return Returns True, if the user is added to organization otherwise
	 *         returns False
	 * @throws IAMException
	 * 
	 */
	@AccessControlMetaData.skipaccesscheck
	boolean isUserInDomain(long orgId,String emailId) throws IAMException;

	/**
	 * This method allows to get the organizations to which the specified
	 * serviceless account has been invited.
	 * 
	 * @param emailId
	 * @param serviceId
	 * @return Returns the list of organizations.
	 * @throws IAMException
	 * 
	 */
	List<Long> getEmailIDInvitedOrgs(String emailId, int serviceId) throws IAMException;

	/**
	 * This overload takes no role. The three-argument form adds currentUserRole.
	 */
	List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int serviceId, long orgId) throws IAMException;

	/**
	 * This method allows to get the service specific accounts mapped to the
	 * organization even when the user status is invitation accepted
	 * 
	 * @param serviceId
	 * @param orgId
	 * @param currentUserRole
	 * @return Returns the list of service specific account(s) mapped to the organization.
	 *  @throws IAMException
	 * 
	 */
	List<AccountsProto.Account.Invitation> getAllInvitedUserDetails(int serviceId, long orgId, int currentUserRole) throws IAMException;

	/**
	 * The overload below differs only by String versus String[] in the last position. A call with
	 * a bare null literal there is ambiguous and will not compile, so callers must cast.
	 */
	List<AccountsProto.Account.Invitation> getInvitedUserDetails(int srvId, long orgId, String[] authSrvId) throws IAMException;
	
	/**
	 * This method
	 * allows to get details of invited mail address without service manage.
	 * 
	 * @param srvId
	 * @param orgId
	 * @param email
	 * @return Returns the details of invited mail address.
	 * @throws IAMException
	 * 
	 */
	AccountsProto.Account.Invitation getInvitedUserDetails(int srvId, long orgId, String email) throws IAMException;

	/**
	 * This method returns list of all domains involved in the merge process.
	 * User yet to accept membership will have the same data maintained in the
	 * "OrgDomain" object. 
	 * @param orgId
	 * @return Returns list of involved contacts.
	 * @throws IAMException
	 */
	List<AccountsProto.Account.Invitation> getAllOrgMergeInvitations(Long orgId) throws IAMException;

	/**
	 * This method allows to get particular organization merge process related
	 * details on status and invited user details.
	 * 
	 * @param orgId
	 * @throws IAMException
	 */
	List<VOMap<Object>> getUsersMigratedInOrgMerge(Long orgId) throws IAMException;

	/**
	 * This method returns list of invited users whether in status "pending",
	 * "delete_initiated", "ignored" and "rejected".
	 * 
	 * @param orgId
	 * @return Return list of invited members.
	 * @throws IAMException
	 * 
	 */
	Collection<OrgInvitation> getOrgInvitations(long orgId, int start, int limit) throws IAMException;

	/**
	 * This is the role-filtered page read that the role overload of getOrgInvitationIterator
	 * depends on by name.
	 */
	Collection<OrgInvitation> getOrgInvitations(long orgId, int start, int limit, int role) throws IAMException;

	/**
	 * This takes only an email address, with no organization identifier. The lookup starts from
	 * the email alone.
	 */
	boolean hasUserDomainsforSAML(String emailId) throws IAMException;
	
	/**
	 * This method allows to get the organization logo.
	 * 
	 * @return Returns organization logo.
	 * @throws IAMException
	 * 
	 */
	AccountsProto.Account.Logo getOrgAccountLogo(String orgId) throws IAMException;
	
	/**
	 * This method allows to get/access SAML information added to an
	 * organization.
	 * 
	 * @param orgId
	 * @return Returns the configured SAML information. 
	 * @throws IAMException
	 * 
	 */
	AccountsProto.Account.AuthDomain.Saml getSaml(String orgId) throws IAMException;

	/**
	 * The organization identifier is a String here, unlike the long used by getOrg.
	 */
	@IAMProxy.ProxyThreadLocalStore
	@IAMAPIAccessHandler.IAMAgentAPI
	PartnerAccount getOrgPartnerAccount(String orgId) throws IAMException;

	/**
	 * The organization identifier is a String. The boolean affects only the audit side of the
	 * call, as its name states.
	 */
	@IAMAPIAccessHandler.IAMAgentAPI
	public ManagedDeviceDetails getManagedDeviceDetails(String mdmServiceName, String orgId, boolean useZUIDInAudit) throws IAMException;
}
