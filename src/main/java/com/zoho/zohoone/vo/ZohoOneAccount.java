package com.zoho.zohoone.vo;

import org.json.JSONObject;

/**
 * Wraps the account JSON object the suite sends (the JSON is stored, not copied).
 */
public class ZohoOneAccount {

    private final JSONObject json;

    public ZohoOneAccount(JSONObject json) {
        this.json = json;
    }

    public Object getProperty(String name) {
        return json.opt(name);
    }

    public JSONObject toJSON() {
        return json;
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
