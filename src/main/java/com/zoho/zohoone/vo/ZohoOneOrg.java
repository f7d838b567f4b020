package com.zoho.zohoone.vo;

/**
 * The account a suite request is for: its bundle ({@code -1} when it has none).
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
