package com.zoho.zohoone.vo;

import com.adventnet.iam.User;

/**
 * The signed-in user of a suite request, and the account the request is for.
 */
public class ZohoOneUser {

    private final User user;
    private final long zid;

    public ZohoOneUser(User user, long zid) {
        this.user = user;
        this.zid = zid;
    }

    public User getUser() {
        return user;
    }

    public long getZuid() {
        return user.getZUID();
    }

    public long getZid() {
        return zid;
    }
}
