// Stand-in for the resource framework's codec helpers: Base64 and hex digests.
package com.zoho.resource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CodecUtil {

    /** Decodes standard or URL-alphabet Base64, with or without padding (whitespace is ignored). */
    public static byte[] BASE64_DECODE(String value) {
        String s = value.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        while (s.length() % 4 != 0) {
            s += "=";
        }
        return Base64.getDecoder().decode(s);
    }

    /** URL-alphabet Base64 without padding. */
    public static String BASE64_URL_ENCODE(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Hex MD5 of the values joined with NUL characters (a null value counts as "null"). */
    public static String md5(String... values) {
        return hexDigest("MD5", values);
    }

    /** Hex SHA-512 of the values joined with NUL characters (a null value counts as "null"). */
    public static String sha512Hex(String... values) {
        return hexDigest("SHA-512", values);
    }

    private static String hexDigest(String algorithm, String... values) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append('\u0000');
            }
            joined.append(values[i]);
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
