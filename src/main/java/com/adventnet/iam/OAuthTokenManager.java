/*
 * Serves OAuth tokens and API keys from two LRU caches and falls back to the IAM server. The get
 * methods only look in a cache and return null on a miss, so a caller must then call the matching
 * load method. The load methods validate remotely, throw INVALID_OAUTHTOKEN when the server
 * refuses, then cache the token. Both paths end in checkForAllowedScopes and then
 * AccountsUtil.setCurrentOAuthToken, so the thread's current token is set only after its scopes
 * pass. Cache keys hold no scopes, so every hit is rechecked against the caller's rule.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.AuthHeader;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Cache and checks of OAuth tokens and API keys. Static only.
 * <p>
 * Scopes: a token's scope is {@code <scope>.<OPERATION>} (an {@link OAuthScopeOperation} name, any case);
 * one without such a suffix counts as {@code <scope>.ALL}. A rule's scope list is covered when the token
 * holds one of its scopes with ALL or with the rule's operation type (any operation when the rule names
 * none). User tokens are checked against the rule's OAuth scopes, org tokens against its org OAuth scopes.
 */
public class OAuthTokenManager {

    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;
    static final int CACHE_VALIDITY = 10 * 60_000;
    static final Logger LOGGER = Logger.getLogger(OAuthTokenManager.class.getName());

    /**
     * Keyed by token, service name, client ZAID and custom scope data joined with underscores; a
     * null part becomes the text null in the key.
     */
    static final LRUCacheMap<String, OAuthToken> TOKENS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    /**
     * Keyed only by API key and service name, so the client ZAID given to loadApiOAuthToken does
     * not split entries.
     */
    static final LRUCacheMap<String, OAuthToken> API_TOKENS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);

    public enum OAuthScopeOperation {
        /**
         * ALL is not XML configurable, so a rule cannot name it, yet a held scope with no known
         * suffix is treated as ALL.
         */
        ALL(false), READ(true), CREATE(true), UPDATE(true), DELETE(true);

        private final boolean xmlConfigurable;

        OAuthScopeOperation(boolean xmlConfigurable) {
            this.xmlConfigurable = xmlConfigurable;
        }

        /** True for the operations a URL rule may name. */
        public boolean isXmlConfigurable() {
            return xmlConfigurable;
        }

        /** The operation of the name (any case), or null. */
        public static OAuthScopeOperation getValue(String name) {
            // A null or unknown name matches no constant, since equalsIgnoreCase on null is false,
            // so null comes back.
            for (OAuthScopeOperation op : values()) {
                if (op.name().equalsIgnoreCase(name)) {
                    return op;
                }
            }
            return null;
        }
    }

    public static OAuthToken getTicket(String token, List<String> scopes, List<String> orgScopes, String serviceName, String ipAddress, HttpServletRequest request, String operationType, String clientZaid, AuthHeader.OAuthBearerType bearerType, String customScopeData) {
        // A miss returns null without asking the server; a hit still throws INVALID_OAUTHSCOPE
        // when the token lacks the rule's scopes.
        return fromCache(TOKENS, token + "_" + serviceName + "_" + clientZaid + "_" + customScopeData, scopes, orgScopes, operationType);
    }

    /** Validates the token with the IAM server (against the signing service's scopes when customScopeData is given). */
    public static OAuthToken loadOAuthToken(String token, List<String> scopes, List<String> orgScopes, String serviceName, String ipAddress, HttpServletRequest request, String operationType, String clientZaid, AuthHeader.OAuthBearerType bearerType, String customScopeData) {
        // A null or unknown operation type gives null, which checkForAllowedScopes takes as any
        // operation.
        OAuthScopeOperation op = OAuthScopeOperation.getValue(operationType);
        OAuthToken t = null;
        try {
            OAuthAPI api = IAMProxy._getIAMInstance().getOAuthAPI(clientZaid);
            if (IAMUtil.isValid(customScopeData)) {
                // Only the text before the first colon names the custom service, e.g. crm:x gives
                // crm.
                String customService = customScopeData.split(":")[0];
                t = api.validateOAuthTokenForCustomService(token, serviceName, scopes, orgScopes, op, ipAddress, IAMUtil.getUserAgent(request), request.getRequestURL().toString(), customService);
            } else {
                t = api.validate(token, serviceName, scopes, orgScopes, op, ipAddress, IAMUtil.getUserAgent(request), request.getRequestURL().toString());
            }
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "OAuth token {0} refused: {1}", new Object[]{maskOAuthToken(token), e.getErrorDescription()});
        }
        // This key must match getTicket's exactly, or cached tokens are never found.
        return loaded(TOKENS, token + "_" + serviceName + "_" + clientZaid + "_" + customScopeData, t, scopes, orgScopes, op, request);
    }

    public static OAuthToken getApiOAuthToken(String apiKey, List<String> scopes, List<String> orgScopes, String serviceName, String ipAddress, HttpServletRequest request, String operationType) {
        return fromCache(API_TOKENS, apiKey + "_" + serviceName, scopes, orgScopes, operationType);
    }

    public static OAuthToken loadApiOAuthToken(String apiKey, List<String> scopes, List<String> orgScopes, String serviceName, String ipAddress, HttpServletRequest request, String operationType, String clientZaid) {
        OAuthScopeOperation op = OAuthScopeOperation.getValue(operationType);
        OAuthToken t = null;
        try {
            t = IAMProxy._getIAMInstance().getOAuthAPI(clientZaid).validateApiToken(apiKey, serviceName, scopes, orgScopes, op, ipAddress, IAMUtil.getUserAgent(request));
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "API key {0} refused: {1}", new Object[]{maskOAuthToken(apiKey), e.getErrorDescription()});
        }
        // The key matches getApiOAuthToken's; clientZaid picks the API client but is not part of
        // the key.
        return loaded(API_TOKENS, apiKey + "_" + serviceName, t, scopes, orgScopes, op, request);
    }

    private static OAuthToken fromCache(LRUCacheMap<String, OAuthToken> cache, String key, List<String> scopes, List<String> orgScopes, String operationType) {
        OAuthToken t = cache.get(key);
        if (t != null) {
            // Scopes are checked before the token is made current, so a failing hit leaves the
            // thread's token unchanged.
            checkForAllowedScopes(t, scopes, orgScopes, OAuthScopeOperation.getValue(operationType));
            AccountsUtil.setCurrentOAuthToken(t);
        }
        return t;
    }

    private static OAuthToken loaded(LRUCacheMap<String, OAuthToken> cache, String key, OAuthToken t, List<String> scopes, List<String> orgScopes, OAuthScopeOperation op, HttpServletRequest request) {
        if (t == null) {
            // Thrown before caching, so a refused token is never stored and each retry goes to the
            // server.
            throw new IAMSecurityException("INVALID_OAUTHTOKEN", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        // Cached before the scope check, so a valid token that fails one rule's scopes is still
        // served from cache to other rules.
        cache.put(key, t);
        checkForAllowedScopes(t, scopes, orgScopes, op);
        AccountsUtil.setCurrentOAuthToken(t);
        return t;
    }

    /** Throws INVALID_OAUTHSCOPE unless the token covers the list for its kind (see the class comment). */
    public static void checkForAllowedScopes(OAuthToken token, List<String> scopes, List<String> orgScopes, OAuthScopeOperation operation) {
        // Any ZID type other than USER, null included, is checked against the org scope list.
        List<String> required = token.getZIDType() == OAuthToken.ZIDType.USER ? scopes : orgScopes;
        List<String> held = token.getScopes();
        // A null required list or a token without scopes falls through to the exception.
        if (required != null && held != null) {
            for (String scope : held) {
                // Example: crm.modules.READ splits at the last dot into crm.modules and READ;
                // crm.modules.custom has no operation suffix, so the whole string is the name,
                // with ALL.
                int dot = scope.lastIndexOf('.');
                OAuthScopeOperation op = dot > 0 ? OAuthScopeOperation.getValue(scope.substring(dot + 1)) : null;
                String name = op != null ? scope.substring(0, dot) : scope;
                if (op == null) {
                    op = OAuthScopeOperation.ALL;
                }
                // With rule operation UPDATE, a held crm.modules.READ fails while crm.modules.ALL
                // or plain crm.modules passes.
                if (required.contains(name) && (operation == null || op == OAuthScopeOperation.ALL || op == operation)) {
                    return;
                }
            }
        }
        LOGGER.log(Level.INFO, "OAuth token {0} lacks the scopes {1} for {2}", new Object[]{maskOAuthToken(token.getAuthToken()), required, operation});
        // Reached when no held scope matches, including when the required list is empty.
        throw new IAMSecurityException("INVALID_OAUTHSCOPE");
    }

    /** The last five characters after {@code ***}, for logs. */
    public static String maskOAuthToken(String token) {
        // Tokens shorter than five characters show only the stars; abcdefgh gives ***defgh.
        if (token != null && token.length() >= 5) {
            return "***" + token.substring(token.length() - 5);
        }
        return "***";
    }
}
