package com.zoho.accounts.cache;

import com.adventnet.iam.CryptoUtil;

/**
 * Keys of cached entries.
 */
public class MemCacheConstants {

    /** {@code TE_} followed by the SHA-512 hex of the values joined with newlines. */
    public static String getTicketEntry(String emailId, String pwdHash, String serviceName, String ipAddress, String userAgent) {
        return "TE_" + CryptoUtil.sha512Hex(String.join("\n", String.valueOf(emailId), String.valueOf(pwdHash), String.valueOf(serviceName), String.valueOf(ipAddress), String.valueOf(userAgent)));
    }
}
