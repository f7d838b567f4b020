/*
 * Holds one invited user's account fields, read from a string-keyed map by initialize. Both
 * argument constructors put their arguments into a fresh HashMap under the same upper-case keys
 * that initialize reads, then call initialize, so every construction path except the no-arg one
 * goes through that one mapping. initialize also looks up keys a constructor never supplies, and
 * HashMap.get returns null for those, which leaves the matching string fields null. The setters
 * change only the fields, and initialize fills the object through them before it calls
 * super.initialize.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class InvitedUser extends VO {

	private String zuid = null;
	private String zoid = null;
	private String zaid = null;
	/**
	 * Starts at -1, but initialize overwrites it with getInteger's result for USER_ROLE, passing 0
	 * as the fallback, so this -1 lasts only where initialize never runs.
	 */
	private int userRole = -1;
	private int userStatus = 0;
	private String firstName = null;
	private String lastName = null;
	private String emailId = null;
	private String displayName = null;
	private boolean isConfirmed = false;
	private int expiryDays = 0;
	/**
	 * Like userRole, this -1 is replaced whenever initialize runs, which reads ORG_TYPE with 0 as
	 * the fallback.
	 */
	private int orgType = -1;
	/**
	 * zsoid and zaaid start at -1 and are set in initialize from getLongValue of the raw map
	 * value; no fallback argument is passed for them.
	 */
	private long zsoid = -1;
	private long zaaid = -1;
	private boolean isActiveMember = false;
	private String zarid = null;
	private String password = null;
	private String roleName = null;
	private boolean isOneTimePassword = false;

	public InvitedUser() {}

	/**
	 * Fills only ZUID, IS_ACTIVE_MEMBER and ZARID, so after initialize the name, email, password,
	 * display name and role name fields are null.
	 */
	public InvitedUser(String zuid,String zarid,boolean isActiveMember) {
		Map<String, Object> data=new HashMap<>();
		data.put("ZUID", zuid);
		data.put("IS_ACTIVE_MEMBER", isActiveMember);
		data.put("ZARID", zarid);
		initialize(data);
	}

	/**
	 * The boolean flags and expiryDays are autoboxed into the map and read back through
	 * getBooleanValue and getInteger. No ZUID is supplied, so zuid stays null after initialize.
	 */
	public InvitedUser(String emailid,String zarid,String firstName,String lastName,String password,boolean isConfirmed,String roleName,boolean isOneTimePassword,int expiryDays,boolean isActiveMember) {
		Map<String, Object> data=new HashMap<>();
		data.put("EMAIL_ID", emailid);
		data.put("ZARID", zarid);
		data.put("FIRST_NAME", firstName);
		data.put("LAST_NAME", lastName);
		data.put("PASSWORD", password);
		data.put("IS_CONFIRMED", isConfirmed);
		data.put("ROLE_NAME", roleName);
		data.put("IS_ONE_TIME_PASSWORD", isOneTimePassword);
		data.put("EXPIRY_DAYS", expiryDays);
		data.put("IS_ACTIVE_MEMBER", isActiveMember);
		initialize(data);
	}

	@Override
	public void initialize(Map<String, Object> map) {
		setZuid((String)map.get("ZUID"));
		setZoid((String)map.get("ZOID"));
		setZaid((String)map.get("ZAID"));
		setUserRole(getInteger(map, "USER_ROLE", 0));
		setUserStatus(getInteger(map, "USER_STATUS", 0));
		setFirstName((String)map.get("FIRST_NAME"));
		setLastName((String)map.get("LAST_NAME"));
		setEmailId((String)map.get("EMAIL_ID"));
		setPassword((String)map.get("PASSWORD"));
		setDisplayName((String)map.get("DISPLAY_NAME"));
		setConfirmed(getBooleanValue(map, "IS_CONFIRMED", false));
		setOneTimePassword(getBooleanValue(map, "IS_ONE_TIME_PASSWORD", false));
		setExpiryDays(getInteger(map, "EXPIRY_DAYS", 0));
		setOrgType(getInteger(map, "ORG_TYPE", 0));
		setZsoid(getLongValue(map.get("ZSOID")));
		setZaaid(getLongValue(map.get("ZAAID")));
		setActiveMember(getBooleanValue(map,"IS_ACTIVE_MEMBER",false));
		setZarid((String)map.get("ZARID"));
		setRoleName((String)map.get("ROLE_NAME"));
		super.initialize(map);
	}

	public String getZuid() {
		return zuid;
	}
	public void setZuid(String zuid) {
		this.zuid = zuid;
	}

	public String getZoid() {
		return zoid;
	}
	public void setZoid(String zoid) {
		this.zoid = zoid;
	}

	public String getZaid() {
		return zaid;
	}
	public void setZaid(String zaid) {
		this.zaid = zaid;
	}

	public int getUserRole() {
		return userRole;
	}
	public void setUserRole(int userRole) {
		this.userRole = userRole;
	}

	public int getUserStatus() {
		return userStatus;
	}
	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Joins first and last name with one space and turns a null part into an empty string. First
	 * name "Lee" with a null last name gives "Lee ", and two nulls give " ", so the result is
	 * never null.
	 */
	public String getFullName() {
		String fName = this.firstName != null ? this.firstName : "";
		String lName = this.lastName != null ? this.lastName : "";
		return fName + " " + lName;
	}

	public String getEmailId() {
		return emailId;
	}
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}
	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public boolean isOneTimePassword() {
		return isOneTimePassword;
	}
	public void setOneTimePassword(boolean isOneTimePassword) {
		this.isOneTimePassword = isOneTimePassword;
	}

	public int getExpiryDays() {
		return expiryDays;
	}
	public void setExpiryDays(int expiryDays) {
		this.expiryDays = expiryDays;
	}

	public int getOrgType() {
		return orgType;
	}
	public void setOrgType(int orgType) {
		this.orgType = orgType;
	}

	public long getZsoid() {
		return zsoid;
	}
	public void setZsoid(long zsoid) {
		this.zsoid = zsoid;
	}

	public long getZaaid() {
		return zaaid;
	}
	public void setZaaid(long zaaid) {
		this.zaaid = zaaid;
	}

	public boolean isActiveMember() {
		return isActiveMember;
	}

	public void setActiveMember(boolean isActiveMember) {
		this.isActiveMember = isActiveMember;
	}

	public String getZarid() {
		return zarid;
	}

	public void setZarid(String zarid) {
		this.zarid = zarid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
