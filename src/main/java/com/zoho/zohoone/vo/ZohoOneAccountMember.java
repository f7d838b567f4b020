/*
 * Wraps a member's JSON description: the constructor lifts "zuid" and "user_role" into fields and
 * keeps the rest in the backing JSONObject, which the property getters and setters read and write
 * directly. getUser loads the IAM User by zuid on first use unless one was set. toJSON rebuilds a
 * fresh object from the backing JSON with the fields laid on top.
 */
package com.zoho.zohoone.vo;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoOneAccountMember {
    
    private static final Logger LOGGER = Logger.getLogger(ZohoOneAccountMember.class.getName());

    /**
     * -1 marks an unset value; it stays -1 when the JSON has no "zuid" key.
     */
    private long zuid = -1;
    private int userRole = -1;
    private User user;
    private JSONObject json;

    public ZohoOneAccountMember(JSONObject json) {
        init(json);
    }

    private void init(JSONObject json) {
        // The JSON must not be null here, as it is dereferenced directly.
        if (json.has("zuid")) {
            zuid = AccountsUtil.getLong(json.opt("zuid"));
        }
        if (json.has("user_role")) {
            userRole = AccountsUtil.getInt(json.opt("user_role"));
        }
        // The caller's object itself is kept, so setProperty calls write into it.
        this.json = json;
    }

    public long getZuid() {
        return zuid;
    }

    public ZohoOneAccountMember setZuid(long zuid) {
        this.zuid = zuid;
        return this;
    }

    public int getUserRole() {
        // An unset role is reported as 0, while toJSON leaves "user_role" out in that case.
        return userRole != -1 ? userRole : 0;
    }

    public ZohoOneAccountMember setUserRole(int userRole) {
        this.userRole = userRole;
        return this;
    }

    public ZohoOneAccountMember setUser(User user) {
        this.user = user;
        return this;
    }

    public User getUser() {
        // The first call looks the zuid up through IAM and caches the result; an IAMException is
        // rethrown unchecked.
        if (user == null) {
            try {
                user = IAMProxy._getIAMInstance().getUserAPI().getUser(getZuid());
            } catch (IAMException e) {
                throw new RuntimeException(e);
            }
        }
        return user;
    }

    public ZohoOneAccountMember setProfileId(long profileId) {
        return setProperty("profile_id", profileId);
    }

    public long getProfileId() {
        return getLongProperty("profile_id");
    }

    public ZohoOneAccountMember setRoleId(long roleId) {
        return setProperty("role_id", roleId);
    }

    public long getRoleId() {
        return getLongProperty("role_id");
    }

    public JSONArray getDepartments() {
        return (JSONArray) getProperty("departments");
    }

    public ZohoOneAccountMember setDepartments(JSONArray departments) {
        return setProperty("departments", departments);
    }

    public long getLongProperty(String name) {
        return json != null ? AccountsUtil.getLong(json.opt(name)) : -1;
    }
    
    public Object getProperty(String name, Object defaultValue) {
        Object value = getProperty(name);
        return value != null ? value : defaultValue;
    }
    
    public Object getProperty(String name) {
        return json != null ? json.opt(name) : null;
    }

    public ZohoOneAccountMember setProperty(String name, Object value) {
        try {
            // org.json's putOpt does nothing for a null value, so passing null never removes an
            // existing property.
            json.putOpt(name, value);
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return this;
    }
    
    public JSONObject toJSON() {
        try {
            JSONObject jsonObj = new JSONObject();
            if (json != null) {
                // Keys are copied one by one into a new object, but nested arrays and objects stay
                // shared.
                Iterator<String> keysIt = json.keys();
                while (keysIt.hasNext()) {
                    String key = keysIt.next();
                    jsonObj.put(key, json.get(key));
                }
            }
            // The fields override same-named JSON keys, e.g. after setZuid(5) the output holds
            // zuid 5 whatever the JSON had.
            jsonObj.putOpt("zuid", zuid);
            if (userRole != -1) {
                jsonObj.putOpt("user_role", userRole);
            }
            return jsonObj;
        } catch (Exception e) {
            // Any failure is logged and null is returned, which toString prints as "null".
            LOGGER.log(Level.WARNING, null, e);
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(toJSON()); //No I18N
    }

}
