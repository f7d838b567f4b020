package com.zoho.accounts.cache;

import com.zoho.resource.CodecUtil;

/**
 * Keys of cached entries.
 */
public class MemCacheConstants {

    /** {@code TE_} followed by the SHA-512 hex of the values. */
    public static String getTicketEntry(String emailId, String pwdHash, String serviceName, String ipAddress, String userAgent) {
        return "TE_" + CodecUtil.sha512Hex(emailId, pwdHash, serviceName, ipAddress, userAgent);
    }
}
