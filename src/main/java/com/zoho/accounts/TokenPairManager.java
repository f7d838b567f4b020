package com.zoho.accounts;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMUtil;
import com.zoho.resource.AuthHeader;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Token-pair cookies (ticket forms: see AccountsUtil). The browser cookie is named by
 * {@code AccountsConfiguration.IAM_ADT_COOKIE_NAME} (default {@code _iamadt}; for a client portal
 * {@code <name>_<portal zaid>}) and holds {@code <zaid>-<token>}; read back it is the ticket
 * {@code TPC-<zaid>-<token>}. The cookie is HttpOnly, Path=/, SameSite=Lax, Secure when asked, and lasts
 * 30 days when the sign-in is remembered, else the browser session.
 */
public class TokenPairManager {

    static final int REMEMBER_MAX_AGE = 30 * 24 * 60 * 60;

    private final String zaid;
    private final boolean isClientUser;
    private String cookieDomain;
    private final List<TokenPairAuthHeader> authHeaders = new ArrayList<>();

    public TokenPairManager(String zaid, boolean isClientUser) {
        this.zaid = zaid;
        this.isClientUser = isClientUser;
    }

    /** The cookie's Domain; without it the cookie is host-only. */
    public void setCookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }

    public void addAuthHeader(TokenPairAuthHeader header) {
        if (header != null) {
            authHeaders.add(header);
        }
    }

    public void setCookie(HttpServletRequest request, HttpServletResponse response, int remember, boolean isSecure) {
        for (TokenPairAuthHeader header : authHeaders) {
            IAMCookie cookie = new IAMCookie(getCookieName(isClientUser ? zaid : null), header.getDBValue());
            cookie.setDomain(cookieDomain);
            cookie.setMaxAge(remember > 0 ? REMEMBER_MAX_AGE : -1);
            cookie.setSecure(isSecure);
            cookie.setHttpOnly(true);
            cookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
            IAMUtil.addCookie(response, cookie);
        }
    }

    /** The token-pair cookie name of the service, or of the client portal when portalZaid is given. */
    public static String getCookieName(String portalZaid) {
        String name = AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue();
        return IAMUtil.isValid(portalZaid) ? name + "_" + portalZaid : name;
    }

    /** The pair in the request's token-pair cookie (the portal's when isClientUser), or null. */
    public static TokenPairAuthHeader initTokenPairAuthHeaderFromCookie(HttpServletRequest request, String zaid, boolean isClientUser) {
        String value = IAMUtil.getCookie(request, getCookieName(isClientUser ? zaid : null));
        return TokenPairAuthHeader.getInstance(value, request.getServerName(), isClientUser);
    }

    /**
     * One token pair; getAuthtoken() is its ticket ({@code TPC-<zaid>-<token>}, or {@code TPA-<zaid>-<token>}
     * for an API ticket) and getAdtToken() its {@code <token>}.
     */
    public static class TokenPairAuthHeader extends AuthHeader {

        private final String zaid;

        private TokenPairAuthHeader(String form, String zaid, String token) {
            super(AuthHeader.Scheme.ticket, form + "-" + zaid + "-" + token);
            this.zaid = zaid;
            setAdtToken(token);
        }

        /** The cookie pair of the zaid and token, or null when either is not of the ticket form. */
        public static TokenPairAuthHeader getInstance(String zaid, String token, String serverName, boolean isClientUser) {
            if (zaid == null || token == null || !zaid.matches("\\d+") || !token.matches("[A-Za-z0-9]+")) {
                return null;
            }
            return new TokenPairAuthHeader("TPC", zaid, token);
        }

        /** The cookie pair of a stored value {@code <zaid>-<token>}, or null. */
        public static TokenPairAuthHeader getInstance(String dbValue, String serverName, boolean isClientUser) {
            int dash = dbValue == null ? -1 : dbValue.indexOf('-');
            return dash < 0 ? null : getInstance(dbValue.substring(0, dash), dbValue.substring(dash + 1), serverName, isClientUser);
        }

        /** The API pair of a {@code TPA-<zaid>-<token>} ticket, or null for another ticket. */
        static TokenPairAuthHeader getAPIInstance(String ticket) {
            if (!AccountsUtil.isTokenPairAPI(ticket)) {
                return null;
            }
            String dbValue = AccountsUtil.getTokenPairDBValue(ticket);
            int dash = dbValue.indexOf('-');
            return new TokenPairAuthHeader("TPA", dbValue.substring(0, dash), dbValue.substring(dash + 1));
        }

        /** {@code <zaid>-<token>}, the value kept in the cookie. */
        public String getDBValue() {
            return zaid + "-" + getAdtToken();
        }

        /** The WMS cookie name (configuration {@code wms.cookie.name}, default {@code _iamwms}), per portal when given. */
        public static String getWmsCookieName(String portalId) {
            String name = AccountsConfiguration.getConfiguration("wms.cookie.name", "_iamwms");
            return IAMUtil.isValid(portalId) ? name + "_" + portalId : name;
        }
    }
}
