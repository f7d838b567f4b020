package com.adventnet.iam;

import java.util.Base64;
import java.util.Map;

/**
 * A key from the IAM server. Keys: KEY_ALGORITHM, SECRET_KEY (the encoded key bytes in Base64),
 * KEY_LABEL and EXPIRY_TIME (epoch millis; absent or not positive: never expires).
 */
public class IAMSecretKey extends VO {

    public IAMSecretKey(Map<String, Object> map) {
        super(map);
    }

    public String getKeyAlgorithm() {
        return getString("KEY_ALGORITHM");
    }

    public byte[] getSecretKey() {
        String key = getString("SECRET_KEY");
        return key == null ? null : Base64.getDecoder().decode(key);
    }

    public String getKeyLabel() {
        return getString("KEY_LABEL");
    }

    public boolean isExpired() {
        long expiry = getLong(data, "EXPIRY_TIME", -1);
        return expiry > 0 && System.currentTimeMillis() >= expiry;
    }
}
