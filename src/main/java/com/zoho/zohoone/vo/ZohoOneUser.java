package com.zoho.zohoone.vo;

import com.adventnet.iam.User;

/**
 * The signed-in user of a suite request.
 */
public class ZohoOneUser {

    private final User user;

    public ZohoOneUser(User user, long zid) {
        this.user = user;
    }

    public long getZuid() {
        return user.getZUID();
    }
}
