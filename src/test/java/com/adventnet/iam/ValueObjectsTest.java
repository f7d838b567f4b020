/*
 * Builds IAM value objects from constructors, from maps and from each other's getData output,
 * checking defaults, field mapping and that a copy made from a map matches the original.
 * JWPublicKey is checked across DER key bytes, exponent and modulus strings, its own map and a
 * certificate, including the JWK fields it sets.
 */
package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.protobuf.ByteString;
import com.zoho.resource.CodecUtil;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ValueObjectsTest {

    @Test
    void jwPublicKeyGivesTheSameJwkFromEachForm() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit key each run means the test compares the forms of one key rather than
        // fixed values.
        kpg.initialize(2048);
        RSAPublicKey pub = (RSAPublicKey) kpg.generateKeyPair().getPublic();

        // The DER public key bytes go in as a ByteString; the JWK gets fixed RSA, RS256 and sig
        // values plus the given kid.
        JSONObject der = new JWPublicKey(ByteString.copyFrom(pub.getEncoded()), "k1").getAsJSON();
        assertEquals("RSA", der.get("kty"));
        assertEquals("RS256", der.get("alg"));
        assertEquals("sig", der.get("use"));
        assertEquals("k1", der.get("kid"));
        assertEquals("AQAB", der.get("e"));

        // Rebuilding from the exponent and the first form's modulus string must give the same
        // modulus back.
        JWPublicKey fromParts = new JWPublicKey("AQAB", der.getString("n"), "k2");
        assertEquals(pub.getModulus(), ((RSAPublicKey) fromParts.getPublicKey()).getModulus());
        // Rebuilt from its own map, as the IAM server sends it back.
        JWPublicKey fromMap = new JWPublicKey(new HashMap<>(fromParts.getData()));
        // The map carries the "AQAB" exponent string, which parses to 65537.
        assertEquals(BigInteger.valueOf(65537), ((RSAPublicKey) fromMap.getPublicKey()).getPublicExponent());

        // Bytes that are neither a key nor a certificate do not throw; the JWK just holds JSON
        // null for e and n.
        JWPublicKey bad = new JWPublicKey(CodecUtil.BASE64_URL_ENCODE("not a certificate".getBytes()), "k3");
        JSONObject badJson = bad.getAsJSON();
        assertTrue(badJson.isNull("e"));
        assertTrue(badJson.isNull("n"));
    }

    @Test
    void jwPublicKeyFromCertificate() throws Exception {
        // A self-signed certificate made with keytool, Base64 (DER).
        String cert = new String(getClass().getResourceAsStream("/cert.b64").readAllBytes()).trim();
        // The Base64 certificate goes to the two-argument String constructor, which takes the key
        // from inside the certificate.
        JSONObject jwk = new JWPublicKey(cert, "c1").getAsJSON();
        assertEquals("AQAB", jwk.get("e"));
        assertNotNull(jwk.opt("n"));
    }

    @Test
    void passwordPolicyDefaultsAndRoundTrip() {
        PasswordPolicy unset = new PasswordPolicy();
        // With nothing set, the minimum length is 8 and the maximum 250.
        assertEquals(8, unset.getMinimumPasswordLength());
        assertEquals(250, unset.getMaximumPasswordLength());
        // An empty map makes the map constructor fall back to this system property, 12 here; it is
        // cleared in finally so other tests get the default.
        System.setProperty("iam.user.defaultpassword.minlength", "12");
        try {
            assertEquals(12, new PasswordPolicy(new HashMap<>()).getMinimumPasswordLength());
        } finally {
            System.clearProperty("iam.user.defaultpassword.minlength");
        }
        PasswordPolicy p = new PasswordPolicy();
        p.setZID(77L);
        p.setMinimumPasswordLength(10);
        p.setEnforceMixedCase(true);
        p.setPasswordMinAge(3600L);
        // The map constructor reads back what getData writes, so the copy matches field by field
        // and as a whole.
        PasswordPolicy copy = new PasswordPolicy(p.getData());
        assertEquals(77L, copy.getZID());
        assertEquals(10, copy.getMinimumPasswordLength());
        assertTrue(copy.isMixedCaseEnforced());
        assertEquals(3600L, copy.getPasswordMinAge());
        assertEquals(p.getData(), copy.getData());
    }

    @Test
    void invitedUserFromMapsAndConstructors() {
        InvitedUser member = new InvitedUser("100", "r1", true);
        assertEquals("100", member.getZuid());
        assertTrue(member.isActiveMember());
        // The three-argument constructor sets role 0, while the no-argument one leaves it at -1.
        assertEquals(0, member.getUserRole());
        assertEquals(-1, new InvitedUser().getUserRole());

        Map<String, Object> map = new HashMap<>();
        map.put("EMAIL_ID", "a@b.example");
        map.put("USER_ROLE", 2);
        map.put("ZSOID", 55L);
        map.put("IS_CONFIRMED", true);
        InvitedUser u = new InvitedUser();
        // initialize reads upper-case keys; ZAAID is absent from the map, so it stays -1.
        u.initialize(map);
        assertEquals("a@b.example", u.getEmailId());
        assertEquals(2, u.getUserRole());
        assertEquals(55L, u.getZsoid());
        assertEquals(-1L, u.getZaaid());
        assertTrue(u.isConfirmed());
    }

    @Test
    void managedDeviceDetailsRoundTripWithUsers() {
        ManagedDeviceDetails d = new ManagedDeviceDetails("tok", "sec", 99, 5, "9");
        // A new device starts ACTIVE and with no restriction.
        assertEquals(ManagedDeviceDetails.DeviceTokenStatus.ACTIVE, d.getStatus());
        assertEquals(ManagedDeviceDetails.ManagedDeviceRestrictedType.NONE, d.getRestrictedType());
        List<ManagedDeviceDetailsUsers> users = new ArrayList<>();
        users.add(new ManagedDeviceDetailsUsers("u1", ManagedDeviceDetailsUsers.ManagedDevicesZIDType.values()[0]));
        d.setDeviceUsers(users);

        ManagedDeviceDetails copy = new ManagedDeviceDetails(d.getData());
        assertEquals("tok", copy.getMdmToken());
        assertEquals("9", copy.getZaaid());
        // The users set on the original come back from the copy's list.
        assertEquals(users, copy.getDeviceUsers());

        ManagedDeviceDetailsUsers user = new ManagedDeviceDetailsUsers(users.get(0).getData());
        assertEquals("u1", user.getZid());
        assertEquals(ManagedDeviceDetailsUsers.ManagedDevicesZIDType.values()[0], user.getZidType());
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("ZID_TYPE", 987);
        // A ZID_TYPE code with no matching enum constant gives null rather than throwing.
        assertNull(new ManagedDeviceDetailsUsers(unknown).getZidType());
    }
}
