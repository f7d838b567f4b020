package com.zoho.accounts;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.resource.AuthHeader;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

/**
 * The request's {@code Authorization} header (else {@code Z-Authorization}), and the org data of a
 * credential, cached per ticket and token type.
 * <p>
 * Header words: {@code Basic <base64 user:pass>} and {@code mailclient <base64 user:pass>} give the
 * password scheme; {@code Bearer <t>} gives the oauthtoken scheme with bearer type {@code bearer};
 * otherwise the first word is the scheme name itself: {@code oauthtoken <t>} (bearer type
 * {@code oauthtoken}), {@code zapikey <k>}, {@code enczapikey <k>}, {@code authtoken <t>}, {@code ticket <t>}.
 * Words are matched ignoring case.
 */
public class AuthHeaderManager {

    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;
    static final int CACHE_VALIDITY = 10 * 60_000;

    private static final LRUCacheMap<String, Map<String, Optional<Object>>> ORG_DATA = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    private static final LRUCacheMap<String, Map<String, Optional<Object>>> SERVICE_ORGS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);

    private interface Loader {
        Object load() throws IAMException;
    }

    public static AuthHeader initFromAuthorizationHeaderForAPI(HttpServletRequest request) {
        String value = request.getHeader("Authorization");
        if (!IAMUtil.isValid(value)) {
            value = request.getHeader("Z-Authorization");
        }
        if (value == null) {
            return null;
        }
        String[] parts = value.trim().split("\\s+", 2);
        if (parts.length < 2) {
            return null;
        }
        String word = parts[0].toLowerCase(Locale.ROOT);
        String credentials = parts[1].trim();
        if ("basic".equals(word) || "mailclient".equals(word)) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
            int colon = decoded.indexOf(':');
            if (colon < 0) {
                return null;
            }
            AuthHeader header = new AuthHeader(AuthHeader.Scheme.password, null);
            header.setUsername(decoded.substring(0, colon));
            header.setPassword(decoded.substring(colon + 1));
            return header;
        }
        if ("bearer".equals(word) || "oauthtoken".equals(word)) {
            AuthHeader header = new AuthHeader(AuthHeader.Scheme.oauthtoken, credentials);
            header.setOAuthBearerType("bearer".equals(word) ? AuthHeader.OAuthBearerType.bearer : AuthHeader.OAuthBearerType.oauthtoken);
            return header;
        }
        for (AuthHeader.Scheme scheme : AuthHeader.Scheme.values()) {
            if (scheme != AuthHeader.Scheme.password && scheme.name().equals(word)) {
                return new AuthHeader(scheme, credentials);
            }
        }
        return null;
    }

    /** The header; a {@code ticket} header holding a token-pair API ticket comes as its TokenPairAuthHeader. */
    public static AuthHeader initAPITicketAuthHeader(HttpServletRequest request) {
        AuthHeader header = initFromAuthorizationHeaderForAPI(request);
        if (header != null && header.getScheme() == AuthHeader.Scheme.ticket && AccountsUtil.isTokenPairAPI(header.getAuthtoken())) {
            return TokenPairManager.TokenPairAuthHeader.getAPIInstance(header.getAuthtoken());
        }
        return header;
    }

    /** The user's service orgs of the org type, null when none. */
    public static ServiceOrg[] getServiceOrgs(String token, IAMUtil.TokenType tokenType, long zuid, int orgType) throws IAMException {
        ServiceOrg[] orgs = (ServiceOrg[]) cached(SERVICE_ORGS, token, tokenType, orgType + "-" + zuid,
                () -> IAMProxy._getIAMInstance().getServiceOrgAPI().getServiceOrgs(orgType, zuid));
        return (orgs == null || orgs.length == 0) ? null : orgs;
    }

    /** The user's service org with the ZSOID, null when the user has none such. */
    public static ServiceOrg getServiceOrg(String token, IAMUtil.TokenType tokenType, long zuid, int orgType, long zsoid) throws IAMException {
        ServiceOrg[] orgs = getServiceOrgs(token, tokenType, zuid, orgType);
        if (orgs != null) {
            for (ServiceOrg org : orgs) {
                if (org.getZSOID() == zsoid) {
                    return org;
                }
            }
        }
        return null;
    }

    public static void clearServiceOrgTicketCache(String ticket, IAMUtil.TokenType tokenType) {
        SERVICE_ORGS.remove(tokenType + "-" + ticket);
    }

    /** The org (null for a user without one). */
    public static Org getOrg(String token, IAMUtil.TokenType tokenType, long zoid) throws IAMException {
        if (zoid <= 0) {
            return null;
        }
        return (Org) cached(ORG_DATA, token, tokenType, "org-" + zoid,
                () -> IAMProxy._getIAMInstance().getOrgAPI(IAMUtil.getCurrentClientPortal()).getOrg(zoid));
    }

    /** The user's app accounts of the org type, only the one with the ZAAID when given; null when none. */
    public static Credential getAppAccountDetails(int orgType, String token, IAMUtil.TokenType tokenType, long zuid, String zaaid) throws IAMException {
        return (Credential) cached(ORG_DATA, token, tokenType, "credential-" + orgType + "-" + zuid + "-" + zaaid,
                () -> IAMProxy._getIAMInstance().getAppAccountVOAPI().getCredential(orgType, zuid, zaaid));
    }

    public static Credential getAppAccountDetails(int orgType, String token, IAMUtil.TokenType tokenType, long zuid) throws IAMException {
        return getAppAccountDetails(orgType, token, tokenType, zuid, null);
    }

    /** The user's membership in the portal's app account, null when not a member. */
    public static AccountMember getPortalAppAccountMember(String token, IAMUtil.TokenType tokenType, String zuid, int orgType, String zaaid, String clientZaid) throws IAMException {
        Credential credential = getAppAccountDetails(orgType, token, tokenType, IAMUtil.getLong(zuid), zaaid);
        AppAccount appAccount = credential == null ? null : credential.getAppAccountForZaaid(zaaid);
        return appAccount == null ? null : credential.getAccountMember(appAccount, IAMUtil.getLong(zuid));
    }

    public static void clearOrgDataTicketCache(String ticket, IAMUtil.TokenType tokenType) {
        ORG_DATA.remove(tokenType + "-" + ticket);
    }

    private static Object cached(LRUCacheMap<String, Map<String, Optional<Object>>> cache, String token, IAMUtil.TokenType tokenType, String key, Loader loader) throws IAMException {
        if (token == null) {
            return loader.load();
        }
        String cacheKey = tokenType + "-" + token;
        Map<String, Optional<Object>> values = cache.get(cacheKey);
        if (values == null) {
            values = new ConcurrentHashMap<>();
            cache.put(cacheKey, values);
        }
        Optional<Object> value = values.get(key);
        if (value == null) {
            value = Optional.ofNullable(loader.load());
            values.put(key, value);
        }
        return value.orElse(null);
    }
}
