// Stand-in for the security-filter framework's signing utility: signs and verifies values with a shared secret.
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed form: {@code <base64url data, no padding>.<hex HMAC-SHA256 of that base64url text>}, keyed
 * with the security property (or system property) {@code security.signature.key}.
 * {@link #sign()} signs {@code <service name>:<time in ms>}; the service name is the security
 * property (or system property) {@code service.name}.
 */
public class SecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());

    static String getProperty(String key) {
        SecurityFilterProperties props = SecurityFilterProperties.current();
        String value = props == null ? null : props.getSecurityProperties().getProperty(key);
        return value != null ? value : System.getProperty(key);
    }

    private static String hmacHex(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String signData(String data) throws Exception {
        String key = getProperty("security.signature.key");
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("security.signature.key is not configured");
        }
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(data.getBytes(StandardCharsets.UTF_8));
        return encoded + "." + hmacHex(key, encoded);
    }

    /** The data of a signed value, or null when no key is configured or the signature does not match. */
    static String verify(String signed) {
        String key = getProperty("security.signature.key");
        if (signed == null || key == null || key.isEmpty()) {
            return null;
        }
        int idx = signed.lastIndexOf('.');
        if (idx <= 0) {
            return null;
        }
        try {
            String encoded = signed.substring(0, idx);
            byte[] expected = hmacHex(key, encoded).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(expected, signed.substring(idx + 1).getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Invalid signed value", ex);
            return null;
        }
    }

    /** A signature of this service's name and the current time. */
    public static String sign() throws Exception {
        return signData(getProperty("service.name") + ":" + System.currentTimeMillis());
    }

    /**
     * Verifies a signed value and returns its data, or null. Unless {@code services} holds "all",
     * the request parameter {@code servicename} must be one of them.
     */
    public static String verifySignatureAndGetData(String signed, List<String> services, SecurityRequestWrapper request) {
        if (services == null || (!services.contains("all") && !services.contains(request.getParameter("servicename")))) {
            return null;
        }
        return verify(signed);
    }
}
