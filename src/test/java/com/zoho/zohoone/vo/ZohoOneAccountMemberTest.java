package com.zoho.zohoone.vo;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZohoOneAccountMemberTest {

    @Test
    void jsonInAndOut() {
        JSONObject in = new JSONObject("{\"zuid\":\"42\",\"user_role\":3,\"profile_id\":7}");
        ZohoOneAccountMember m = new ZohoOneAccountMember(in);
        assertEquals(42L, m.getZuid());
        assertEquals(3, m.getUserRole());
        assertEquals(7L, m.getProfileId());
        assertEquals(-1L, m.getRoleId());

        m.setRoleId(9).setProperty("note", null);
        assertEquals(9L, in.getLong("role_id"));
        JSONObject out = m.toJSON();
        assertEquals(42L, out.getLong("zuid"));
        assertEquals(3, out.getInt("user_role"));

        ZohoOneAccountMember bare = new ZohoOneAccountMember(new JSONObject());
        assertEquals(0, bare.getUserRole());
        assertEquals(-1L, bare.toJSON().getLong("zuid"));
        assertFalse(bare.toJSON().has("user_role"));
    }
}
