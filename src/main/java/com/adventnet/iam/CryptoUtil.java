package com.adventnet.iam;

import com.zoho.resource.CodecUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decryption of values that the IAM server or the service encrypted for the agent.
 * <p>
 * Form: {@code <base64 iv><delimiter><base64 ciphertext>} (either Base64 alphabet), AES/GCM/NoPadding with a
 * 12-byte IV and a 128-bit tag. The AES key is the SHA-256 of the system property
 * {@code com.adventnet.iam.apikey}, followed by {@code ":" + label} when a key label is given. The delimiter is
 * {@code "."} unless the property {@code com.adventnet.iam.cryptolendelim} sets another.
 */
public class CryptoUtil {

    private static volatile String delimiter = ".";

    public static void setLengthDelimiter(String delim) {
        if (delim != null && !delim.isEmpty()) {
            delimiter = delim;
        }
    }

    /** Decrypts with the key of the given label; a URL-encoded value is decoded first when urlEncoded is set. */
    public static String decrypt(String label, String value, boolean urlEncoded) throws Exception {
        String apiKey = System.getProperty("com.adventnet.iam.apikey");
        if (apiKey == null) {
            throw new IllegalStateException("com.adventnet.iam.apikey is not set");
        }
        if (urlEncoded) {
            value = URLDecoder.decode(value, "UTF-8");
        }
        int idx = value.indexOf(delimiter);
        if (idx <= 0) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        String secret = label == null ? apiKey : apiKey + ":" + label;
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, IAMUtil.BASE64_DECODE(value.substring(0, idx))));
        return new String(cipher.doFinal(IAMUtil.BASE64_DECODE(value.substring(idx + delimiter.length()))), StandardCharsets.UTF_8);
    }

    public static String decrypt(String value, boolean urlEncoded) throws Exception {
        return decrypt(null, value, urlEncoded);
    }

    public static String sha512Hex(String input) {
        return CodecUtil.sha512Hex(input);
    }
}
