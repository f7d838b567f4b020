/*
 * Pairs one id with the kind of entity it names (user, group, org or S_POLICY) for a
 * ManagedDeviceDetails entry. The pair is kept both in the fields and in data, under ZID and
 * ZID_TYPE.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class ManagedDeviceDetailsUsers extends VO{

	private String zid;
	private ManagedDevicesZIDType zidType;

	public ManagedDeviceDetailsUsers()	{
	}

	public ManagedDeviceDetailsUsers(Map<String, Object> map)  {
		super(map);
		initialize(map);
	}

	@Override
	public void initialize(Map<String, Object> map) {
		super.initialize(map);
		zid = (String)map.get("ZID");
		zidType = ManagedDevicesZIDType.getZIDType(getIntValue(map.get("ZID_TYPE")));
	}

	public ManagedDeviceDetailsUsers(String zid, ManagedDevicesZIDType zidType){
		data = new HashMap();
		setZid(zid);
		setZidType(zidType);
	}

	public String getZid() {
		return zid;
	}

	public void setZid(String zid) {
		data.put("ZID", zid);
		this.zid = zid;
	}

	public ManagedDevicesZIDType getZidType() {
		return zidType;
	}

	/**
	 * zidType must not be null, because its code is read before anything is stored and a null
	 * throws NullPointerException.
	 */
	public void setZidType(ManagedDevicesZIDType zidType) {
		data.put("ZID_TYPE", zidType.getType());
		this.zidType = zidType;
	}
	
	public enum ManagedDevicesZIDType
	{
		USER(1),
		GROUP(2),
		ORG(3),
		S_POLICY(4);
		
		int type;
		private ManagedDevicesZIDType(int type) {
			this.type = type;
		}
		
		public int getType() {
			return type;
		}
		
		/**
		 * Unlike the other code lookups in these classes, an unmatched code returns null rather
		 * than a default, so initialize can leave zidType null.
		 */
		public static ManagedDevicesZIDType getZIDType(int zidType) {
			for(ManagedDevicesZIDType t  : values()) {
				if(t.getType() == zidType)
					return t;
			}
			
			return null;
		}
	}
}
