package com.zoho.zohoone.vo;

/**
 * The account a suite request is for, with its bundle ({@code -1} when it has none) and the
 * service's org type for it.
 */
public class ZohoOneOrg {

    private final long zid;
    private final long bundleID;
    private final int orgType;

    public ZohoOneOrg(long zid, long bundleID, int orgType) {
        this.zid = zid;
        this.bundleID = bundleID;
        this.orgType = orgType;
    }

    public long getZid() {
        return zid;
    }

    public long getBundleID() {
        return bundleID;
    }

    public int getOrgType() {
        return orgType;
    }
}
