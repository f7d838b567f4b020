/*
 * Describes a managed device token: the token and its secret, a restriction type, a token status,
 * the list of covered entries and an account id. Integer codes from the map become the nested
 * enums through lookup methods that fall back to a default constant for unknown codes. The
 * int-taking setters store the enum's own code back into data, so data and the fields hold the
 * same normalized value.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagedDeviceDetails extends VO {

	private String mdmToken; 
	private String tokenSecret;
	/**
	 * Defaults to NONE, and initialize and setRestrictedType also fall back to NONE for unknown
	 * codes.
	 */
	private ManagedDeviceRestrictedType restrictedType = ManagedDeviceRestrictedType.NONE;
	private DeviceTokenStatus status;
	private List<ManagedDeviceDetailsUsers> deviceUsers;
	private String zaaid;
	
	public ManagedDeviceDetails() {}

	public ManagedDeviceDetails( Map<String,Object> data){
		super(data);
		initialize(data);
	}

	@Override
	public void initialize(Map<String, Object> map) {
		// super.initialize runs first. The user list is stored under the fully qualified
		// ManagedDeviceDetailsUsers class name as its key and is cast unchecked, so a list with
		// another element type fails only when one of its elements is read.
		super.initialize(map);
		mdmToken = (String)map.get("MDM_TOKEN");
		tokenSecret = (String)map.get("TOKEN_SECRET");
		restrictedType = ManagedDeviceRestrictedType.getDeviceRestrictedType(getIntValue(map.get("RESTRICTED_TYPE")));
		status = DeviceTokenStatus.getDeviceTokenStatus(getIntValue(map.get("TOKEN_STATUS")));
		deviceUsers = (List<ManagedDeviceDetailsUsers>) map.get("com.adventnet.iam.ManagedDeviceDetailsUsers");
		zaaid = (String)map.get("ZAAID");
	}

	/**
	 * For example, status 7 matches no DeviceTokenStatus, so the object holds ACTIVE and data gets
	 * TOKEN_STATUS 1; restrictedType 5 likewise becomes NONE, with RESTRICTED_TYPE 0.
	 */
	public ManagedDeviceDetails(String mdmToken, String tokenSecret, int status, int restrictedType, String zaaid)	{
		data = new HashMap();
		setMdmToken(mdmToken);
		setTokenSecret(tokenSecret);
		setStatus(status);
		setRestrictedType(restrictedType);
		setZaaid(zaaid);
	}

	public String getMdmToken() {
		return mdmToken;
	}

	public void setMdmToken(String mdmToken) {
		data.put("MDM_TOKEN", mdmToken);
		this.mdmToken = mdmToken;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		data.put("TOKEN_SECRET", tokenSecret);
		this.tokenSecret = tokenSecret;
	}

	public ManagedDeviceRestrictedType getRestrictedType() {
		return restrictedType;
	}

	public void setRestrictedType(int restrictedType) {
		ManagedDeviceRestrictedType resType = ManagedDeviceRestrictedType.getDeviceRestrictedType(restrictedType);
		data.put("RESTRICTED_TYPE", resType.getRestrictedType());
		this.restrictedType = resType;
	}

	public DeviceTokenStatus getStatus() {
		return status;
	}

	public void setStatus(int status) {
		DeviceTokenStatus tokenStatus = DeviceTokenStatus.getDeviceTokenStatus(status);
		data.put("TOKEN_STATUS", tokenStatus.getStatus());
		this.status = tokenStatus;
	}

	public List<ManagedDeviceDetailsUsers> getDeviceUsers() {
		return deviceUsers;
	}

	public void setDeviceUsers(List<ManagedDeviceDetailsUsers> deviceUsers) {
		data.put("com.adventnet.iam.ManagedDeviceDetailsUsers", deviceUsers);
		this.deviceUsers = deviceUsers;
	}

	public String getZaaid() {
		return zaaid;
	}

	public void setZaaid(String zaaid) {
		data.put("ZAAID", zaaid);
		this.zaaid = zaaid;
	}

	public enum ManagedDeviceRestrictedType {
		
		NONE(0),
		RESTRICTED(1);
		
		int restrictedType;
		private ManagedDeviceRestrictedType(int restrictedType) {
			this.restrictedType = restrictedType;
		}
		
		public int getRestrictedType() {
			return restrictedType;
		}
		
		/**
		 * Scans all constants in order; any unmatched code returns NONE.
		 */
		public static ManagedDeviceRestrictedType getDeviceRestrictedType(int restrictedType) {
			for(ManagedDeviceRestrictedType t : values()) {
				if(t.getRestrictedType() == restrictedType)
					return t;
			}
			
			return NONE;
		}
	}
	
	public enum DeviceTokenStatus {
		
		ACTIVE(1),
		TEMPORARLY_BLOCKED(2),
		PERMANENT_BLOCKED(3);
		
		int status;
		private DeviceTokenStatus(int status) {
			this.status = status;
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * Any code outside 1 to 3, including 0, maps to ACTIVE.
		 */
		public static DeviceTokenStatus getDeviceTokenStatus(int status) {
			for(DeviceTokenStatus s : values()) {
				if(s.getStatus() == status)
					return s;
			}
			
			return ACTIVE;
		}
	}
	
	/**
	 * Reordering the constants changes ordinal() but not getPolicyValue().
	 */
	public enum ManagedDevicePolicyValue
	{
		NONE(0),
		DEVICE_OR_IP(1),
		ONLY_DEVICE(2),
		DEVICE_AND_IP(3);
		
		int policyValue;
		
		private ManagedDevicePolicyValue(int val) {
			this.policyValue = val;
		}
		
		public int getPolicyValue() {
			return policyValue;
		}
		
		/**
		 * An unmatched value returns NONE, the same result as 0.
		 */
		public static ManagedDevicePolicyValue getPolicy(int val) {
			for(ManagedDevicePolicyValue v : values()) {
				if(v.getPolicyValue() == val)
					return v;
			}
			
			return NONE;
		}
	}
	
}
