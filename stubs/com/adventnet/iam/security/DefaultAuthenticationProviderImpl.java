// Stand-in for the security-filter framework's base authentication provider: system-signature authentication.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class DefaultAuthenticationProviderImpl {

    static final long SIGNATURE_VALIDITY_MILLIS = 5 * 60 * 1000L;

    /**
     * True when the request parameter {@code iscsignature} is a value made by
     * {@link SecurityUtil#sign()} with the shared key and at most five minutes old; false when no key is configured.
     */
    public boolean authenticateViaSecuritySystemSignature(HttpServletRequest request) {
        String data = SecurityUtil.verify(request.getParameter("iscsignature"));
        if (data == null) {
            return false;
        }
        int idx = data.lastIndexOf(':');
        try {
            long signedAt = Long.parseLong(data.substring(idx + 1));
            return idx > 0 && Math.abs(System.currentTimeMillis() - signedAt) <= SIGNATURE_VALIDITY_MILLIS;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
