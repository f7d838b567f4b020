package com.zoho.zohoone.vo;

/**
 * The account a suite request is for, with its bundle ({@code -1} when it has none) and the
 * service's org type for it.
 */
public class ZohoOneOrg {

    private final long bundleID;

    public ZohoOneOrg(long zid, long bundleID, int orgType) {
        this.bundleID = bundleID;
    }

    public long getBundleID() {
        return bundleID;
    }
}
