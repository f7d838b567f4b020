/*
 * Authenticates each incoming servlet request and turns the result into thread-local identity
 * state before the application runs. authenticate is the entry point: it serves a set of fixed
 * control URIs, then tries password-scheme headers, client-portal credentials, API keys, OAuth
 * tokens, ISC/API auth tokens, token-pair cookies and stateless cookies in that order, falling
 * back to login redirects or unauthenticated handling. Most successful paths end in
 * updateCredentials, which fills IAMUtil and LogsThreadLocal, selects the current ServiceOrg or
 * AppAccount, sets principal and roles, and finishes with DoS control and authorization.
 * init(SecurityFilterProperties) must run before any request, because initProperties loads the
 * pluggable handlers and the service name, and cleanupIAMCredentials undoes the per-thread state
 * afterwards. Static caches for public keys, firewall patterns and trusted-domain patterns are
 * shared by all instances and are reset by the clear-cache paths.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ISCTicketManager;
import com.adventnet.iam.OAuthServiceHandler;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.OAuthTokenManager;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.ServiceOrgDomain;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.VO;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultAuthenticationProviderImpl;
import com.adventnet.iam.security.DoSController;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.adventnet.iam.security.RequestFirewall;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityResponseWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsTransferer;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentEncryptor;
import com.zoho.accounts.AuthHeaderManager;
import com.zoho.accounts.CSHandler;
import com.zoho.accounts.ClientHandler;
import com.zoho.accounts.Credential;
import com.zoho.accounts.EDiscoveryRequestHandler;
import com.zoho.accounts.HandlerInvoker;
import com.zoho.accounts.IAMGeoDetails;
import com.zoho.accounts.JWTConstants;
import com.zoho.accounts.TokenPairManager;
import com.zoho.accounts.cache.AgentCacheReloader;
import com.zoho.accounts.cache.IAMCache;
import com.zoho.accounts.cache.IAMCacheFactory;
import com.zoho.accounts.cache.MemCacheKey;
import com.zoho.accounts.logs.LogsThreadLocal;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.CodecUtil;
import com.zoho.resource.TransfererImpl;
import com.zoho.resource.URI;
import com.zoho.resource.util.ThreadLocalObjects;
import com.zoho.zohoone.ZohoOneHandler;
import com.zoho.zohoone.ZohoOneUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationProviderImpl extends DefaultAuthenticationProviderImpl {

    /**
     * Set by init(SecurityFilterProperties). It supplies the security provider used for every
     * authorization call and the global CSRF settings, so authenticate depends on that init having
     * run first.
     */
    private SecurityFilterProperties securityFilterConfig = null;

    /**
     * Created in initProperties from the client-handler property and initialised with the same
     * properties. When it is null, all client-portal handling in authenticate is skipped and the
     * request goes straight to the generic checks.
     */
    public ClientHandler clientHandler = null;
    /**
     * Optional handler, created in initProperties, that picks the current AppAccount, supplies
     * OAuth sub-scopes, handles cross-service requests and resolves orgs for anonymous requests.
     * Sub-scope rules and optional-auth anonymous requests fail with INVALID_CONFIGURATION when it
     * is null.
     */
    private CSHandler csHandler = null;
    /**
     * Passed to the org-type request hook after each successful authentication path. It stays null
     * when its property is not configured.
     */
    private ZohoOneHandler zoHandler = null;

    /**
     * Static and shared by every instance, read from soid.migration.mode. When true, and
     * ServiceOrg support is on but no current ServiceOrg was found, updateCredentials still sets
     * the user's ZUID or login name as the principal.
     */
    private static boolean isSoidMigrationMode = false;
    public static final Logger LOGGER = Logger.getLogger(AuthenticationProviderImpl.class.getName());
    /**
     * Fixed single-entry list holding the ticket parameter name.
     */
    static List<String> paramsToRemove = Arrays.asList(new String[]{"ticket"});
    /**
     * Per-instance holder of service name, login and logout pages, handlers and org-type flags. It
     * is filled by init(FilterConfig), by initProperties, and lazily by loadConfiguration inside
     * authenticate.
     */
    private IAMFilterConfigurations filterConfig = new IAMFilterConfigurations();

    /**
     * Hands servlet filter setup to the configuration holder. This is separate from the
     * SecurityFilterProperties init below, and both write into filterConfig.
     */
    public void init(FilterConfig fc) throws ServletException {
        filterConfig.init(fc);
    }

    /**
     * Stores the properties before initProperties reads them. Any failure is wrapped in
     * ServletException, so a bad handler class or property stops the filter from starting.
     */
    public void init(SecurityFilterProperties secFilterProps) throws ServletException {
        this.securityFilterConfig = secFilterProps;
        try {
            initProperties();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Overload that accepts a FilterChain. The chain is not used; the call goes to the
     * three-argument form unchanged.
     */
    public boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response, FilterChain fc) throws IOException {
        return this.clearcache(uri, request, response);
    }

    /**
     * Handles the /iamclearcache URI. At most one cache is refreshed per call, chosen by the first
     * true flag in the order clearconfig, clearappconfig, clearpartneraccountcache,
     * iamclearagentcache, cleargeodetailscache. Any request to this URI gets the body Cleared and
     * a true result, even with no flag set, and authenticate then returns false so the request
     * never reaches the application.
     */
    public boolean clearcache(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (uri.equals(request.getContextPath() + "/iamclearcache")) {
            if (Boolean.parseBoolean(request.getParameter("clearconfig"))) {
                try {
                    IAMProxy.refreshL7IPsConfigurations();
                    LOGGER.log(Level.INFO, "iamclearcache: L7 IPs cache re-updated");
                } catch (IAMException ex) {
                    LOGGER.log(Level.WARNING, "iamclearcache: Unable to refresh the system configuration", ex);
                }
            } else if (Boolean.parseBoolean(request.getParameter("clearappconfig"))) {
                try {
                    IAMProxy._getIAMInstance().refreshAppConfigurations();
                    // Besides refreshing app configuration, this resets the static public-key map,
                    // the firewall patterns and their initialization flags, and the common and
                    // service trusted-domain patterns, so the next lookups reload from the new
                    // configuration. The portal and CORS domain patterns are not reset here.
                    publicKeyMap = Collections.synchronizedMap(new HashMap<String, String>());
                    RequestFirewall.resetReqFirewallPatternInitializationFlag();
                    requestFirewallPatterns = null;
                    isRequestFirewallPatternsUpdated = false;
                    commonTrustedDomainPattern = null;
                    serviceTrustedDomainPattern = null;
                    LOGGER.log(Level.INFO, "iamclearcache: App configurations cache cleared");
                } catch (IAMException ex) {
                    LOGGER.log(Level.WARNING, "iamclearcache: Unable to refresh the app configuration", ex);
                }
            } else if (Boolean.parseBoolean(request.getParameter("clearpartneraccountcache"))) {
                IAMUtil.clearPartnerAccountCache();
            } else if (Boolean.parseBoolean(request.getParameter("iamclearagentcache"))) {
                AgentCacheReloader.initAgentCacheConstants();
                AgentCacheReloader.initAgentAccountsConfigurations();
            } else if (Boolean.parseBoolean(request.getParameter("cleargeodetailscache"))) {
                IAMGeoDetails.clearCache();
            }
            response.getWriter().write("Cleared");
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the request may go on to the application. False means the response
     * was already produced (redirect, control reply, login page, cache reply), and failures
     * surface as IAMSecurityException or ServletException. The order of checks matters: control
     * URIs, password header, eDiscovery, client portal, client_portal parameter, OAuth, API key,
     * ISC/API tokens, then cookie and query tickets.
     */
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Clears thread locals that a previous request may have left on this pooled thread before
        // the new request is stored, so no identity carries across requests.
        IAMUtil.cleanupThreadCredentials();
        IAMUtil.setCurrentRequest(request);
        // Marks the thread as having passed through this filter, for later code that checks the
        // flag.
        ThreadLocalObjects.addToThreadLocal("passed-thro-filter", Boolean.TRUE);
        String uri = request.getRequestURI();

        String queryString = request.getQueryString();
        if (clearcache(uri, request, response)) {
            return false;
        }
        // URL rule attached by the security filter earlier. Many branches below dereference it
        // without a null check, so every request that gets past the control URIs needs a rule.
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        // Loads the service configuration lazily on first use. With error SU101, non-public URLs
        // get 403 and stop; other IAMException codes are swallowed. If the service is still unset
        // afterwards, the check below throws SERVICE_NOT_CONFIGURED.
        if (filterConfig.getService() == null) {
            try {
                filterConfig.loadConfiguration();
            } catch (IAMException ex) {
                if (IAMException.IAMErrorCode.SU101 == ex.getErrorCodeObj()) {
                    if (!rule.isPublicURL()) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return false;
                    }
                }
            }
        }
        // The control URI counts only when the caller has a private IP. From any other address it
        // falls through to normal rule handling.
        boolean isIAMUrl = uri.equals(request.getContextPath() + "/internal/iamcontrolurl") && IAMUtil.isPrivateIP(request.getRemoteAddr());
        // The service name comes from the filter configuration, else from the service.name system
        // property. With neither, every request fails with an exception.
        if ((filterConfig.getServiceName() == null) && (System.getProperty("service.name") == null)) {
            throw new IAMSecurityException("Servicename not configured");
        } else if (filterConfig.getServiceName() == null) {
            filterConfig.setServiceName(System.getProperty("service.name"));
            LOGGER.log(Level.WARNING, " Service name set from the system property is {0}", filterConfig.getServiceName());
        }

        LOGGER.log(Level.FINE, "The incoming URI is {0} and the params {1}", new Object[]{uri, queryString});
        if (filterConfig.getService() == null) {
            LOGGER.log(Level.WARNING, "Service : {0} is not configured in IAM Agent", filterConfig.getServiceName());
            throw new IAMSecurityException("SERVICE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        // Each fixed helper URI below is answered here with a redirect or an action and returns
        // false, so none of them reaches the application.
        if (uri.equals(request.getContextPath() + "/IAMMyAccount")) {
            response.sendRedirect(IAMProxy.getIAMServerURL());
            return false;
        } else if (uri.equals(request.getContextPath() + "/IAMCompleteLogout")) {
            // Builds the logout URL with the service name and, when present, the encoded
            // serviceurl, giving the form logoutURL?servicename=s&serviceurl=encoded.
            String lurl = IAMUtil.getLogoutURL() + "?servicename=" + filterConfig.getServiceName();
            if (request.getParameter("serviceurl") != null) {
                lurl += "&serviceurl=" + filterConfig.encode(request.getParameter("serviceurl"));
            }
            response.sendRedirect(lurl);
            return false;
        } else if (uri.equals(request.getContextPath() + "/IAMRemoteServiceLogout")) {
            // A failure to clear the ticket cache is ignored so that cookie removal and session
            // invalidation still run. Any later error is only logged, and no response body is
            // written.
            try {
                try {
                    IAMUtil.clearTicketCache(request, filterConfig.getServiceName());
                } catch (Exception ex) {
                }
                filterConfig.removeCookie(request, response, true);
                request.getSession().invalidate();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while processing RemoteServiceLogout ", ex);
            }
            return false;
        } else if (uri.equals(request.getContextPath() + "/internal/oauth")) {
            filterConfig.processOAuthTokenClaims(request, response);
            return false;
        }

        LOGGER.log(Level.FINE, "Check whether the request carries control message.");
        if (isIAMUrl) {
            filterConfig.processControlMessage(request, response);
            return false;
        }

        // Temporary-ticket exchange. zacode takes precedence over ticket, and the portal parameter
        // selects a client portal when given. Errors are logged, not thrown, and the request
        // always stops here.
        if (uri.equals(request.getContextPath() + "/oauthorize")) {
            try {
                boolean isAjax = Boolean.parseBoolean(request.getParameter("is_ajax"));
                if (IAMUtil.isValid(request.getParameter("zacode"))) {
                    handleTemporaryTokenForTokenPair(request, response, request.getParameter("zacode"), isAjax, request.getParameter("portal"));
                } else {
                    handleTemporaryTokenForTokenPair(request, response, request.getParameter("ticket"), isAjax, request.getParameter("portal"));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error while handling oauthorize url", e);
            }
            return false;
        }

        // Writes the ticket encrypted with the agent key pair; errors are only logged and the
        // request stops.
        if (uri.equals(request.getContextPath() + "/oauthorize/verify")) {
            try {
                validateCustomDomain(request, response);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error while verifying custom domain", e);
            }
            return false;
        }

        // Parsed once and reused by every later branch. It is null when neither Authorization nor
        // Z-Authorization carries a value.
        AuthHeader header = getAuthrizationHeader(request);
        boolean isMailClient = false;
        // Password-scheme headers are honoured only for rules whose auth-type list names
        // mailclient or password. The assignment inside the condition records mailclient first, so
        // a rule listing both treats the request as a mail client.
        if (header != null && header.isPasswordScheme() && rule.getAuthTypeList() != null) {
            if (((isMailClient = rule.getAuthTypeList().contains("mailclient")) || rule.getAuthTypeList().contains("password"))) {
                Ticket t = null;
                try {
                    // Verification errors are logged at FINE and leave t null, which leads to the
                    // rejection or fall-through below.
                    t = (Ticket) PasswordManager.verifyPassword(header.getUsername(), header.getPassword(), IAMProxy.getServiceName(),
                            IAMProxy._getIAMInstance().getRemoteIPAddr(request), IAMUtil.getUserAgent(request), isMailClient);

                } catch (IAMException e) {
                    LOGGER.log(Level.FINE, "Exception occured while verify the user credentials", e);
                }
                if (t != null) {
                    try {
                        // The header scheme is switched to mailclient before it is published as
                        // the current header, so later code sees which client kind authenticated.
                        if (isMailClient) {
                            header.setScheme(AuthHeader.Scheme.mailclient);
                        }
                        AuthHeader.setCurrentAuthHeader(header);
                        // The password ticket serves as both validated and thread-local ticket,
                        // with no roles and the server name as domain. An IAMException from here
                        // is rethrown unchecked.
                        updateCredentials(t.getTicket(), t.getTicket(), t, null, IAMUtil.TokenType.PASSWORD, rule, t.isValidatedFromRemote(), request, response, request.getServerName(), null, null, null);
                    } catch (IAMException e) {
                        //should not happen
                        throw new RuntimeException(e);
                    }
                    return true;
                }
                // A failed password on an authentication-required rule ends with INVALID_TICKET.
                // On an optional rule processing continues as if no header had been sent.
                if (rule.isAuthenticationRequired()) {
                    throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        }

        // eDiscovery URIs skip everything below when the handler is initialised and its pattern
        // matches; the handler's validateRequest result is returned directly.
        if (uri.startsWith("/ediscovery/") && EDiscoveryRequestHandler.getInstance() != null && EDiscoveryRequestHandler.getInstance().getURIPattern().matcher(uri).matches()) {
            return EDiscoveryRequestHandler.getInstance().validateRequest(request);
        }

        // OAuth needs an oauthtoken header and a rule with user or org scopes that does not list
        // apikeyauth. When neither OAuth nor API-key auth applies, webhook-enabled rules treat a
        // request carrying an API key as API-key auth.
        boolean isOAuthRequest = isOAuthRequest(rule, header);
        boolean isApiKeyAuth = isAPIAuthRequest(rule);
        if (!isOAuthRequest && !isApiKeyAuth) {
            isApiKeyAuth = rule.isGetAccessForWebhookAllowed() && isValidWebhookRequest(request);
        }

        // Client-portal flow: resolve the portal id, then authenticate through a token-pair
        // cookie, a token-pair API header or a plain authtoken, else hand login to the client
        // handler. Every exception is logged and rethrown, with types other than
        // IAMSecurityException, IOException and ServletException wrapped in ServletException.
        if (clientHandler != null) {
            try {
                String zaid = null;
                // When handleClientPortalRequest already resolved the portal on this thread, its
                // stored id is reused; otherwise it is resolved here in the same way.
                if (IAMUtil.getIsClientHandlerZAIDCalled()) {
                    zaid = IAMUtil.getCurrentPortalZAID();
                } else {
                    zaid = clientHandler.getClientPortalZAID(request);
                    IAMUtil.setCurrentClientPortal(zaid);
                    String newZaid = null;
                    // A portal id may be an app-account id. When it maps to another id, the
                    // original is stored as ZAAID and the mapped one becomes the working zaid; for
                    // example, input A mapping to B stores ZAAID A and ZAID B, while an unmapped
                    // id is stored as ZAID.
                    if (IAMUtil.isValid(zaid)) {
                        newZaid = IAMProxy._getIAMInstance().getClientPortalAPI("client").getZAIDfromZAAID(zaid);
                        if (newZaid != null) {
                            IAMUtil.setCurrentPortalZAAID(zaid);
                            IAMUtil.setCurrentPortalZAID(newZaid);
                            zaid = newZaid;
                        } else {
                            IAMUtil.setCurrentPortalZAID(zaid);
                        }
                    }
                }
                // The temp-token URI trades zacode for a portal token-pair cookie after DoS
                // control and stops the chain.
                if (clientHandler.isTemporaryTokenUri(request)) {
                    DoSController.controlDoS(request, response, rule); //No I18N
                    //handle temp ticket
                    handleTemporaryTokenForTokenPair(request, response, request.getParameter("zacode"), false, "client");
                    return false;
                } else if (IAMUtil.isValid(zaid)) {

                    // logout=true, in any letter case, logs the portal user out and stops the
                    // chain.
                    String logout = request.getParameter("logout"); //No I18N
                    if ("true".equalsIgnoreCase(logout)) { //No I18N
                        DoSController.controlDoS(request, response, rule);
                        clientHandler.handleClientLogout(request, response, zaid);
                        return false;
                    }

                    // Requests that are neither API-key nor OAuth try, in turn, the portal
                    // token-pair cookie, a token-pair API header and an authtoken header.
                    if (!isApiKeyAuth && !isOAuthRequest) {
                        // A portal token-pair cookie is validated against the request host as
                        // service domain.
                        TokenPairManager.TokenPairAuthHeader tokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, zaid, true);
                        if (tokenPairAuth != null && tokenPairAuth.getAuthtoken() != null) {
                            return this.validateRequest(request, response, tokenPairAuth.getAuthtoken(), null, rule, uri, zaid, request.getServerName());
                        } else {
                            AuthHeader header2 = AuthHeaderManager.initAPITicketAuthHeader(request);
                            // A token-pair API ticket in the header is passed as the query ticket
                            // and checked against the API ticket domain.
                            if (header2 instanceof TokenPairManager.TokenPairAuthHeader && AccountsUtil.isTokenPairAPI(header2.getAuthtoken())) {
                                return this.validateRequest(request, response, null, header2.getAuthtoken(), rule, uri, zaid, IAMProxy.getAPITicketDomain());
                            } else if (header2 != null && header2.getScheme() == AuthHeader.Scheme.authtoken) {
                                String scope = rule.getAPIScope();
                                // The authtoken lookup is left to the client handler with the
                                // rule's API scope. A null user falls through to the login
                                // decision below.
                                User user = clientHandler.getAuthTokenUser(zaid, header2.getAuthtoken(), filterConfig.getServiceName(), scope, request);
                                if (user != null) {
                                    Org org = AuthHeaderManager.getOrg(header2.getAuthtoken(), IAMUtil.TokenType.AUTHOKEN, user.getZOID());    //No I18N
                                    // The client handler's zid becomes the remote user when
                                    // present; the org user is the ZUID.
                                    String zid = clientHandler.getZid(request, org, user);
                                    if (zid != null) {
                                        ((SecurityRequestWrapper) request).addRemoteUser(zid);
                                    }

                                    ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(user.getZUID()));
                                    LogsThreadLocal.setZUID(user.getZuid());
                                    IAMUtil.setCurrentUser(user);
                                    IAMUtil.setCurrentTokenType(IAMUtil.TokenType.AUTHOKEN);
                                    IAMUtil.setCurrentTicket(header2.getAuthtoken());
                                    DoSController.controlDoS(request, response, rule);
                                    securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                                    return true;
                                }
                            }
                            // With no usable credential, authentication-required rules send the
                            // portal login page. Optional rules continue anonymously after
                            // unauthenticated credentials, DoS control and authorization.
                            if (securityFilterConfig.getSecurityProvider().isAuthenticationRequired(request, rule)) {
                                clientHandler.handleClientLogin(request, response, zaid);
                                return false;
                            } else {
                                updateUnAuthCredentials(request, response, true, rule);
                                DoSController.controlDoS(request, response, rule);                          //No I18N
                                securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                                return true;
                            }

                        }
                    }
                    // Reached for API-key or OAuth requests on a portal. Both helpers throw on
                    // failure, so true means the key or token was accepted; IAMSecurityException
                    // passes through unchanged.
                    try {
                        if (isApiKeyAuth) {
                            this.handleApiAuthRequest(request, response, zaid, header);
                        } else if (isOAuthRequest) {
                            this.handleOAuthRequest(request, response, header, zaid);
                        }
                        return true;
                    } catch (IAMSecurityException ex) {
                        throw ex;
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while handleISCTicket", e); //No I18N
                        throw new ServletException(e);
                    }
                }
            } catch (IAMSecurityException e) {
                LOGGER.log(Level.INFO, null, e);
                throw e;
            } catch (IOException e) {
                LOGGER.log(Level.INFO, null, e);
                throw e;
            } catch (ServletException e) {
                LOGGER.log(Level.INFO, null, e);
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, null, e);
                throw new ServletException(e);
            }
        }

        // for applications using the generic client_portal=true param
        String czaid = request.getParameter("client_portal_zaid");
        // The generic client_portal=true parameter with a portal id authenticates API-key or OAuth
        // requests against that portal. When neither applies, processing continues below.
        if ("true".equals(request.getParameter("client_portal")) && IAMUtil.isValid(czaid)) {
            try {
                if (isApiKeyAuth) {
                    this.handleApiAuthRequest(request, response, czaid, header);
                    return true;
                } else if (isOAuthRequest) {
                    this.handleOAuthRequest(request, response, header, czaid);
                    return true;
                }
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while validating client_portal  API ticket ", e); //No I18N
                throw new ServletException(e);
            }
        }

        // Plain OAuth. After the token sets credentials, the org-type hook and the cross-org URI
        // may still take over the response, and then false stops the chain.
        if (isOAuthRequest) {
            try {
                handleOAuthRequest(request, response, header, null);
                if (!ZohoOneUtil.handleRequest(request, response, ZohoOneUtil.getOrgType(filterConfig), zoHandler, uri, rule)
                        && !checkForCrossOrgCases(request, response)) {
                    return true;
                }
                return false;
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (ServletException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while handleOAuthToken", e); //No I18N
                throw new ServletException(e);
            }
        }

        // API-key path mirroring the OAuth one; the key may arrive as zapikey, apiKey, encapiKey
        // or in the header.
        if (isApiKeyAuth) {
            try {
                handleApiAuthRequest(request, response, null, header);
                if (!ZohoOneUtil.handleRequest(request, response, ZohoOneUtil.getOrgType(filterConfig), zoHandler, uri, rule)
                        && !checkForCrossOrgCases(request, response)) {
                    return true;
                }
                return false;
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (ServletException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while handleOAuthToken", e); //No I18N
                throw new ServletException(e);
            }
        }

        // ISC needs an iscticket parameter on an ISC rule. API needs an authtoken parameter
        // (either letter case) or an authtoken-scheme header on an API rule.
        boolean isValidauthTokenHeader = header != null && header.getScheme() == AuthHeader.Scheme.authtoken;
        if ((rule.isISC() && IAMUtil.isValid(request.getParameter("iscticket")))
                || (rule.isAPI() && (IAMUtil.isValid(request.getParameter("authtoken")) || IAMUtil.isValid(request.getParameter("AUTHTOKEN")) || isValidauthTokenHeader))) {
            try {
                handleISCRequest(request, response, header);
                if (!ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)
                        && !checkForCrossOrgCases(request, response)) {
                    return true;
                }
                return false;
            } catch (IAMSecurityException ex) {
                throw ex;
            } catch (ServletException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while handleISCTicket", e); //No I18N
                throw new ServletException(e);
            }
        }

        // The ticket comes from a ticket-scheme header, else from the ticket parameter. A
        // token-pair cookie value supplied this way is dropped, so cookie values cannot be
        // injected through the URL.
        String ticket = header != null && header.getScheme() == AuthHeader.Scheme.ticket ? header.getAuthtoken() : request.getParameter("ticket");
        if (AccountsUtil.isTokenPairCookie(ticket)) { // Don't allow the user to set tp cookie in request param
            ticket = null;
        }
        // queryTicket keeps the caller-supplied ticket, which validateRequest handles differently
        // from a cookie ticket.
        String queryTicket = ticket;
        String cookie_ticket = null;
        String serviceDomain = null;
        // Token-pair API tickets are accepted only from private IPs and are checked against the
        // API ticket domain. Other requests look for a token-pair cookie instead.
        if (AccountsUtil.isTokenPairAPI(ticket)) {
            if (!IAMUtil.isPrivateIP(request)) {
                throw new IAMSecurityException("INTERNAL_IP_ACCESS_ONLY", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            } else {
                serviceDomain = IAMProxy.getAPITicketDomain();
            }
        } else {
            TokenPairManager.TokenPairAuthHeader cookieTokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, null, false);
            if (cookieTokenPairAuth != null) {
                cookie_ticket = cookieTokenPairAuth.getAuthtoken();
                serviceDomain = request.getServerName();
            }
            // On API rules the cookie ticket must pass the CSRF checks and is dropped when a query
            // ticket exists. ISC rules never use cookies.
            if (rule.isAPI()) {
                cookie_ticket = getCSRFValidatedCookieTicket(cookie_ticket, ticket, rule, request, response);
            } else if (rule.isISC()) {
                cookie_ticket = null;
            }
            // A valid cookie ticket replaces the query ticket.
            if (IAMUtil.isValid(cookie_ticket)) {
                ticket = cookie_ticket;
            }
        }

        // Deletes the current ticket from the ticket cache and redirects to the site root.
        if (uri.equals(request.getContextPath() + "/IAMClearTicketCache")) {
            TicketManager.deleteTicket(ticket);
            response.sendRedirect("/");
            return false;
        }

        boolean isStatelessValidationApplied = false;
        // Stateless validation applies only to rules with a stateless_ auth type. With a stateless
        // cookie present it must first pass the CSRF check; with no cookie IAMUtil still decides
        // whether to apply it.
        String statelessAuthType = getStatelessAuthType(rule);
        if (IAMUtil.isValid(statelessAuthType)) {
            String statelessCookie = IAMUtil.GET_STATELESS_COOKIE(request);
            if (!IAMUtil.isValid(statelessCookie) || getCSRFValidatedStatelessCookie(statelessCookie, rule, request, response) != null) {
                isStatelessValidationApplied = IAMUtil.isStatelessValidationApplied(request, response, statelessAuthType);
            }
        }

        // Token-pair tickets go to validateRequest unless stateless validation already handled the
        // request.
        if ((!isStatelessValidationApplied) && AccountsUtil.isTokenPair(ticket)) {
            return validateRequest(request, response, ticket, queryTicket, rule, uri, null, serviceDomain);
        }

        // No ticket is validated on this path, so t stays null below and the request is handled
        // through the unauthenticated branch.
        Ticket t = null;
        boolean isTicketValidated = false;
        boolean isOptionalAndAccountNotActive = false;

        // Unless stateless validation took over, a stale cookie is removed, and
        // authentication-required rules other than the login page either pass by system signature,
        // fail, or start login.
        if (!isOptionalAndAccountNotActive && t == null && !isStatelessValidationApplied) {
            if (IAMUtil.isValid(cookie_ticket)) {
                filterConfig.removeCookie(request, response, true);
            }
            if (securityFilterConfig.getSecurityProvider().isAuthenticationRequired(request, rule) && !filterConfig.getLoginPage().equals(uri)) {
                // System-auth rules may be satisfied by a signed system request instead of a user
                // ticket.
                if ((rule.isSystemAuth()) && super.authenticateViaSecuritySystemSignature(request)) {
                    DoSController.controlDoS(request, response, rule);
                    securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                    return true;
                }
                // Rules that are not API, ISC or OAuth-scoped either throw AUTHENTICATION_FAILED
                // when configured to, or start login and stop the chain. API, ISC and OAuth-scoped
                // rules get INVALID_TICKET.
                if (!(rule.isAPI() || rule.isISC() || (!(rule.getOAuthScopeList() == null || rule.getOAuthScopeList().isEmpty())) || (!(rule.getOrgOAuthScopeList() == null || rule.getOrgOAuthScopeList().isEmpty())))) {
                    if (rule.loginThrowError()) {
                        throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                    } else {
                        filterConfig.handleLogin(request, response);
                        LOGGER.log(Level.FINE, "Login in-progress ");
                        return false;
                    }
                } else {
                    throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        }

        // Ticket path: set credentials, then the cross-service handler, the org-type hook, the
        // cross-org URI and IAM action URIs may each take the response and stop the chain.
        if (t != null) {
            try {
                updateCredentials(ticket, t.getAPIServiceTicket(), t, t.getRoles(), IAMUtil.TokenType.TICKET, rule, isTicketValidated, request, response, t.getDomain(), null);
            } catch (IAMException e) {
                //should not happen
                throw new RuntimeException(e);
            }
            if (handleCORS(request, response, uri, rule)) {
                return false;
            }
            if (!ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)
                    && !checkForCrossOrgCases(request, response)) {
                if (filterConfig.handleIAMActionRequest(request, response, uri)) {
                    return false;
                }
                return true;
            }
            return false;
        } else {
            // Anonymous path: an org context may be set for optional-auth spaces, then the same
            // hooks run, and DoS control plus authorization close the check.
            updateUnAuthCredentials(request, response, false, rule);
            if (handleCORS(request, response, uri, rule)) {
                return false;
            }
            if (!ZohoOneUtil.handleRequest(request, response, filterConfig.getSeviceOrgType(), zoHandler, uri, rule)
                    && !checkForCrossOrgCases(request, response)) {
                if (filterConfig.handleIAMActionRequest(request, response, uri)) {
                    return false;
                }
                DoSController.controlDoS(request, response, rule);
                securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                return true;
            }
            return false;
        }
    }

    /**
     * Validates a token-pair ticket from cookie or query, first through TicketManager.getTicket
     * and, on a miss, remotely with loadTicket. Returns true to continue the chain and false when
     * login or a hook wrote the response. A non-empty clientZaid switches login pages and cookie
     * removal to the client portal.
     */
    private boolean validateRequest(HttpServletRequest request, HttpServletResponse response, String ticket, String queryTicket, ActionRule rule, String uri, String clientZaid, String serviceDomain) throws ServletException, IOException {
        Ticket t = null;
        boolean isOptionalAndAccountNotActive = false;

        // A query ticket wins but may not be a token-pair cookie value. Otherwise API rules must
        // pass the CSRF check on the cookie ticket, which can turn it null or throw.
        if (queryTicket != null) {
            ticket = AccountsUtil.isTokenPairCookie(queryTicket) ? null : queryTicket;
        } else {
            ticket = rule.isAPI() ? getCSRFValidatedCookieTicket(ticket, queryTicket, rule, request, response) : ticket;
        }

        // A hit from getTicket is marked as not validated remotely, so hooks that run only after a
        // fresh validation are skipped.
        t = TicketManager.getTicket(ticket, request, clientZaid, filterConfig.getServiceName(), serviceDomain);
        if (t == null) {
            try {
                // Wildcard cookie domains are replaced by their wildcard form before the remote
                // load.
                if (IAMProxy._getIAMInstance().isWildcardCookieDomain(serviceDomain)) {  // no i18n
                    serviceDomain = IAMUtil.getWildCardDomain(serviceDomain);
                }
                t = TicketManager.loadTicket(ticket, filterConfig.getServiceName(), request, clientZaid, serviceDomain);
            } catch (IAMSecurityException e) {
                String errCode = e.getErrorCode();
                // On optional URLs an inactive account, or a missing username on non-API, non-ISC
                // rules, turns into anonymous access instead of an error.
                if (rule.isOptionalURL() && ("ACCOUNT_NOT_ACTIVE".equals(errCode) || ((!rule.isAPI() && !rule.isISC() && ("USERNAME_NOT_SET".equals(errCode)))))) {
                    isOptionalAndAccountNotActive = true;
                    t = null;
                }

                // A missing username on authentication-required non-API, non-ISC rules sends the
                // user to the portal or service login page and stops.
                if (!rule.isAPI() && !rule.isISC() && rule.isAuthenticationRequired() && ("USERNAME_NOT_SET".equals(errCode))) {
                    if (IAMUtil.isValid(clientZaid)) {
                        clientHandler.handleClientLogin(request, response, clientZaid);
                    } else {
                        filterConfig.handleLogin(request, response);
                    }
                    return false;
                }

                // INVALID_TICKET, PASSWORD_EXPIRED and the optional cases fall through with t
                // null. Any other error gets the proxy-resolved client IP on its first entry and
                // is rethrown.
                if ("INVALID_TICKET".equals(errCode) || "PASSWORD_EXPIRED".equals(errCode) || isOptionalAndAccountNotActive) { // No I18N
                } else {
                    e.getErrorsList().get(0).setRemoteAddr(IAMProxy._getIAMInstance().getRemoteIPAddr(request)); //No i18N
                    throw e;
                }
            }
        } else {
            t.setIsValidatedFromRemote(false);
        }

        // Follows authenticate's failure handling, with portal-aware cookie removal and login.
        // Here a system-signature pass returns true directly, without DoS control or
        // authorization.
        if (!isOptionalAndAccountNotActive && t == null) {
            if (IAMUtil.isValid(ticket)) {
                filterConfig.removeCookie(request, response, true, clientZaid);
            }
            if (securityFilterConfig.getSecurityProvider().isAuthenticationRequired(request, rule) && !filterConfig.getLoginPage().equals(uri)) {
                if (!(rule.isAPI() || rule.isISC() || (!(rule.getOAuthScopeList() == null || rule.getOAuthScopeList().isEmpty())) || (!(rule.getOrgOAuthScopeList() == null || rule.getOrgOAuthScopeList().isEmpty())))) {
                    if ((rule.isSystemAuth()) && super.authenticateViaSecuritySystemSignature(request)) {
                        return true;
                    }
                    if (rule.loginThrowError()) {
                        throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                    } else {
                        if (IAMUtil.isValid(clientZaid)) {
                            clientHandler.handleClientLogin(request, response, clientZaid);
                        } else {
                            filterConfig.handleLogin(request, response);
                        }
                        LOGGER.log(Level.FINE, "Login in-progress ");
                        return false;
                    }
                } else {
                    throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        }

        if (t != null) {
            try {
                updateCredentials(ticket, t.getAPIServiceTicket(), t, t.getRoles(), IAMUtil.TokenType.TICKET, rule, t.isValidatedFromRemote(), request, response, t.getDomain(), clientZaid);
            } catch (IAMException e) {
                //should not happen
                throw new RuntimeException(e);
            }
            if (handleCORS(request, response, uri, rule)) {
                return false;
            }
            // Token-pair cookie requests to the WMS token URL, configurable with default
            // /pconnect.sas, also get a WMS token cookie.
            if (AccountsUtil.isTokenPairCookie(ticket) && uri.endsWith(AccountsConfiguration.getConfiguration("wms.token.gen.url", "/pconnect.sas"))) {
                handleWMSRequest(request, response);
            }
            if (!ZohoOneUtil.handleRequest(request, response, ZohoOneUtil.getOrgType(filterConfig), zoHandler, uri, rule)
                    && !checkForCrossOrgCases(request, response)) {
                return true;
            }
            return false;
        } else {
            if (handleCORS(request, response, uri, rule)) {
                return false;
            }
            if (!ZohoOneUtil.handleRequest(request, response, ZohoOneUtil.getOrgType(filterConfig), zoHandler, uri, rule)
                    && !checkForCrossOrgCases(request, response)) {
                DoSController.controlDoS(request, response, rule);
                securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
                return true;
            }
            return false;
        }
    }

    /**
     * Issues a WMS client-token cookie to the authenticated user unless a valid one already
     * exists. The cookie domain is the IAM cookie domain when the host ends with it, else the host
     * itself. An existing cookie that validates, or whose check fails with any code other than
     * Z101, stops here; only Z101 or no cookie leads to a new token.
     */
    private static void handleWMSRequest(HttpServletRequest request, HttpServletResponse response) {

        if (IAMUtil.getCurrentUser() != null) {
            String domain = request.getServerName().endsWith(IAMProxy.getIAMCookieDomain()) ? IAMProxy.getIAMCookieDomain() : request.getServerName();

            // A marker cookie wms.agent=true is set once when enabled by configuration, which
            // defaults to on.
            if ((IAMUtil.getCookie(request, "wms.agent") == null) && ("true").equals(AccountsConfiguration.getConfiguration("set.wms.temp.cookie", "true"))) {
                IAMCookie wmsTempCookie = new IAMCookie("wms.agent", "true");
                wmsTempCookie.setDomain(domain);
                wmsTempCookie.setSecure(true);
                wmsTempCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
                IAMUtil.addCookie(response, wmsTempCookie);
            }

            String ipAddress = IAMProxy._getIAMInstance().getRemoteIPAddr(request);
            // Portal users get a portal-specific cookie name and auth API; other users use a null
            // portal id.
            String portalID = IAMUtil.getCurrentUser().isClientPortalUser() ? IAMUtil.getCurrentUser().getZaid() : null;
            String wmsCookieName = TokenPairManager.TokenPairAuthHeader.getWmsCookieName(portalID);
            String wmsTicket;
            if ((wmsTicket = IAMUtil.getCookie(request, wmsCookieName)) != null) {
                try {
                    Ticket existingWMSToken = IAMProxy._getIAMInstance().getAuthAPI(portalID).validateClientTokenAndGetTicket(wmsTicket, IAMProxy.getServiceName(), domain, ipAddress, portalID);
                    if (existingWMSToken != null) {
                        return;
                    }
                } catch (IAMException e) {
                    LOGGER.log(Level.WARNING, "Exception while validating WMS token", e);
                    if (e.getErrorCode() != IAMException.IAMErrorCode.Z101.getErrorCode()) {
                        return;
                    }
                }
            }

            try {
                String wmsToken = IAMProxy._getIAMInstance().getAuthAPI(portalID).generateClientToken(IAMUtil.getCurrentUser(), IAMUtil.getCurrentTicket(), IAMProxy.getServiceName(), domain, ipAddress);

                if (IAMUtil.isValid(wmsToken)) {
                    IAMCookie wmsCookie = new IAMCookie(wmsCookieName, wmsToken);
                    wmsCookie.setDomain(domain);
                    wmsCookie.setSecure(true);
                    wmsCookie.setSameSiteCookie(IAMCookie.SameSiteCookie.NONE);
                    // The token cookie is HttpOnly, secure, SameSite=None and high priority; the
                    // marker cookie is not HttpOnly.
                    wmsCookie.setHttpOnly(true);
                    wmsCookie.setCookiePriority(IAMCookie.CookiePriority.HIGH);
                    IAMUtil.addCookie(response, wmsCookie);
                }
            } catch (IAMException e) {
                LOGGER.log(Level.WARNING, "Exception while generating WMS token", e);
            }
        }
    }

    //Is OAuth request check
    public static boolean isOAuthRequest(ActionRule rule, AuthHeader header) {
        // True only for an oauthtoken header on a rule with user or org OAuth scopes. A rule
        // listing apikeyauth never counts as OAuth, even with scopes.
        boolean isValidOAuthHeader = header != null && header.getScheme() == AuthHeader.Scheme.oauthtoken;
        boolean isValidOAuthScope = !(rule.getOAuthScopeList() == null || rule.getOAuthScopeList().isEmpty()) || !(rule.getOrgOAuthScopeList() == null || rule.getOrgOAuthScopeList().isEmpty());
        boolean isapikeyauth = false;
        if (rule.getAuthTypeList() != null) {
            isapikeyauth = rule.getAuthTypeList().contains("apikeyauth");  //No I18N
        }

        isValidOAuthScope = isValidOAuthScope && !isapikeyauth;

        return isValidOAuthScope && isValidOAuthHeader;
    }

    /**
     * API-key auth is chosen only by the rule listing apikeyauth, whatever credentials the request
     * carries.
     */
    public static boolean isAPIAuthRequest(ActionRule rule) {
        return rule.getAuthTypeList() != null && rule.getAuthTypeList().contains("apikeyauth");    //No I18N
    }

    /**
     * Rules listing oauth-sub need the per-request sub-scope checks in handleOAuthSubscopeRequest.
     */
    private boolean isSubOAuthRequest(ActionRule rule) {
        return rule.getAuthTypeList() != null && rule.getAuthTypeList().contains("oauth-sub");    //No I18N
    }

    /**
     * Handles org-level OAuth tokens of AppAccount or ServiceOrg type. The rule must have org
     * OAuth scopes; the method then sets ticket, org context, principal and, when asked, the user,
     * followed by DoS control and authorization. An inactive AppAccount raises AA111 and a
     * disabled ServiceOrg SORG111.
     */
    private void handleAppAccountOAuthRequest(String oAuthTokenStr, OAuthToken oauthTokenObj, ActionRule rule, IAMUtil.TokenType tokenType, List<String> oAuthScopeList, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        if (!(rule.getOrgOAuthScopeList() == null || rule.getOrgOAuthScopeList().isEmpty()) && oauthTokenObj != null) {
            LOGGER.log(Level.FINE, "The iscticket is : {0}", oauthTokenObj);
            // Logs an md5 of half the token joined with the ZID, not the token itself.
            LogsThreadLocal.setAppAccountInfo(encrypt(oauthTokenObj.getAuthToken(), oauthTokenObj.getUserZID()), oauthTokenObj.getUserZID());
            IAMUtil.setCurrentTokenType(tokenType);
            IAMUtil.setCurrentTicket(oauthTokenObj.getAuthToken());
            IAMUtil.setCurrentUserInTicketCache(true);

            if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                if (oauthTokenObj.getAppAccount().getAccountStatus() != AccountsConstants.AppAccountStatus.ACTIVE) {
                    throw new IAMException(IAMException.IAMErrorCode.AA111);
                }
                IAMUtil.setCurrentAppAccount(oauthTokenObj.getAppAccount(), null);
            } else if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.SERVICEORG) {
                if (oauthTokenObj.getServiceOrg() != null && !oauthTokenObj.getServiceOrg().isEnabled()) {
                    throw new IAMException(IAMException.IAMErrorCode.SORG111);
                }
                IAMUtil.setCurrentServiceOrg(oauthTokenObj.getServiceOrg(), null);
            }

            ((SecurityRequestWrapper) request).addRemoteUser(oauthTokenObj.getUserZID());
            ((SecurityRequestWrapper) request).addOrgUser(oauthTokenObj.getUserZID());
            LogsThreadLocal.setZUID(String.valueOf(oauthTokenObj.getUserZID()));

            // The user behind an org token is set only when the cs handler asks for it and the
            // token carries a user.
            if (csHandler != null && csHandler.getIsUserNeededForOrgOAuth(request)) {
                User oauthUser = null;
                if (oauthTokenObj.getUser() != null) {
                    oauthUser = oauthTokenObj.getUser();
                }
                if (oauthUser != null) {
                    IAMUtil.setCurrentUser(oauthUser);
                }
            }

            DoSController.controlDoS(request, response, rule);
            securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
        } else {
            // Rules without org scopes reject org tokens as INVALID_ISCTICKET, with the token
            // masked in the log.
            LOGGER.log(Level.WARNING, "AppAcc OAuth Validate Failed params :  Ticket : {0} SCOPE: {1} Remote Adress : {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oAuthTokenStr), oAuthScopeList, request.getRemoteAddr()});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Resolves an OAuth token from the header: OAuthTokenManager.getTicket first, then
     * loadOAuthToken remotely, which marks it as freshly validated. Sub-scope rules are checked
     * before any credentials are set, then the token's ZID type chooses the user or org path.
     */
    private void handleOAuthRequest(HttpServletRequest request, HttpServletResponse response, AuthHeader header, String clientZaid) throws IAMException {
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");

        String oAuthTokenStr = null;
        List<String> oAuthScopeList = rule.getOAuthScopeList();
        List<String> orgAuthScopeList = rule.getOrgOAuthScopeList();
        String ipAddress = request.getRemoteAddr();

        if (header != null) {
            oAuthTokenStr = header.getAuthtoken();
        }

        // An empty header token is rejected before any lookup.
        if (!IAMUtil.isValid(oAuthTokenStr)) {
            throw new IAMSecurityException("INVALID_OAUTHTOKEN", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }

        LOGGER.log(Level.FINE, "OAuth PARAMS : oAuthScopeList : {0} oAuthToken : {1} ", new Object[]{oAuthScopeList, OAuthTokenManager.maskOAuthToken(oAuthTokenStr)});

        boolean isTicketValidated = false;
        OAuthToken oauthTokenObj = null;

        String customscopeData = null;
        // With scope inheritance enabled, a signed X-SOURCE-SCOPE header from an allowed service
        // (default all) supplies extra scope data for the lookup.
        if (Boolean.parseBoolean(IAMProxy.getProperty("oauth.scope.inherit.allowed", "false"))) {
            if (request.getHeader("X-SOURCE-SCOPE") != null) {
                customscopeData = SecurityUtil.verifySignatureAndGetData(request.getHeader("X-SOURCE-SCOPE"), Arrays.asList(IAMProxy.getProperty("oauth.scope.inherit.allowed.services", "all").split(",")), (SecurityRequestWrapper) request);
            }
        }

        oauthTokenObj = OAuthTokenManager.getTicket(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType(), clientZaid, header.getOAuthBearerType(), customscopeData);
        if (oauthTokenObj == null) {
            oauthTokenObj = OAuthTokenManager.loadOAuthToken(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType(), clientZaid, header.getOAuthBearerType(), customscopeData);
            isTicketValidated = true;
        }

        if (this.isSubOAuthRequest(rule)) {
            handleOAuthSubscopeRequest(rule, oauthTokenObj, request, response);
        }

        LogsThreadLocal.setOAuthClientZID(oauthTokenObj.getClientZID());
        // Tokens of other ZID types set only the client id in the logs and no credentials.
        if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.USER) {
            handleUserOAuthRequest(oAuthTokenStr, oauthTokenObj, rule, isTicketValidated, oAuthScopeList, request, response, clientZaid);
        } else if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.SERVICEORG || oauthTokenObj.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
            handleAppAccountOAuthRequest(oAuthTokenStr, oauthTokenObj, rule, IAMUtil.TokenType.OAUTHTOKEN, oAuthScopeList, request, response);
        }
    }

    /**
     * For plain OAuth the token string is both the validated and the thread-local ticket.
     */
    private void handleUserOAuthRequest(String oAuthTokenStr, OAuthToken oauthTokenObj, ActionRule rule, boolean isTicketValidated, List<String> oAuthScopeList, HttpServletRequest request, HttpServletResponse response, String clientZaid) throws IAMException {
        handleUserOAuthRequest(oAuthTokenStr, oAuthTokenStr, oauthTokenObj, rule, IAMUtil.TokenType.OAUTHTOKEN, isTicketValidated, oAuthScopeList, request, response, clientZaid);
    }

    /**
     * Sets user credentials from the token, passing the org user type and ZID so updateCredentials
     * can pick that ServiceOrg or AppAccount. A null token or a token with no user is rejected.
     */
    private void handleUserOAuthRequest(String oAuthTokenStr, String threadLocalOAuthToken, OAuthToken oauthTokenObj, ActionRule rule, IAMUtil.TokenType tokenType, boolean isTicketValidated, List<String> oAuthScopeList, HttpServletRequest request, HttpServletResponse response, String clientZaid) throws IAMException {
        if (oauthTokenObj != null && oauthTokenObj.getUser() != null) {
            updateCredentials(oAuthTokenStr, threadLocalOAuthToken, oauthTokenObj.getUser(), oauthTokenObj.getRoleString(), tokenType, rule, isTicketValidated, request, response, null, clientZaid, oauthTokenObj.getOrgUserZidType(), oauthTokenObj.getOrgUserZid());
        } else {
            LOGGER.log(Level.WARNING, "OAUTH Validate Failed params :  Ticket : {0} SCOPE: {1} Remote Adress  : {2}", new Object[]{OAuthTokenManager.maskOAuthToken(oAuthTokenStr), oAuthScopeList, request.getRemoteAddr()});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Key lookup order: zapikey parameter, apiKey parameter, a zapikey-scheme or bearer-type
     * header, then the encapiKey parameter or an enczapikey header, decrypted. A missing or empty
     * key gives INVALID_OAUTHTOKEN.
     */
    private void handleApiAuthRequest(HttpServletRequest request, HttpServletResponse response, String clientZaid, AuthHeader header) throws IAMException {
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        String oAuthTokenStr = null;
        List<String> oAuthScopeList = rule.getOAuthScopeList();
        List<String> orgAuthScopeList = rule.getOrgOAuthScopeList();
        String ipAddress = request.getRemoteAddr();

        oAuthTokenStr = request.getParameter("zapikey");
        oAuthTokenStr = (oAuthTokenStr == null) ? request.getParameter("apiKey") : oAuthTokenStr;
        if (oAuthTokenStr == null) {
            if (header != null && (header.getScheme() == AuthHeader.Scheme.zapikey || header.getOAuthBearerType() == AuthHeader.OAuthBearerType.bearer)) {
                oAuthTokenStr = header.getAuthtoken();
            } else if (request.getParameter("encapiKey") != null || (header != null && header.getScheme() == AuthHeader.Scheme.enczapikey)) {
                String encToken = (request.getParameter("encapiKey") != null) ? request.getParameter("encapiKey") : header.getAuthtoken();
                oAuthTokenStr = AccountsUtil.decrypt(encToken);
            }

        }

        LOGGER.log(Level.FINE, "OAuth API key PARAMS : oAuthScopeList : {0} oAuthToken : {1} ", new Object[]{oAuthScopeList, oAuthTokenStr != null ? OAuthTokenManager.maskOAuthToken(oAuthTokenStr) : null});

        if (oAuthTokenStr == null || oAuthTokenStr.isEmpty()) {
            throw new IAMSecurityException("INVALID_OAUTHTOKEN");
        }

        boolean isTicketValidated = false;
        OAuthToken oauthTokenObj = null;
        // Tries getApiOAuthToken first and loadApiOAuthToken remotely on a miss, the latter with
        // the portal id.
        oauthTokenObj = OAuthTokenManager.getApiOAuthToken(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType());

        if (oauthTokenObj == null) {
            oauthTokenObj = OAuthTokenManager.loadApiOAuthToken(oAuthTokenStr, oAuthScopeList, orgAuthScopeList, filterConfig.getServiceName(), ipAddress, request, rule.getOperationType(), clientZaid);
            isTicketValidated = true;
        }

        if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.USER) {
            // The validated value, later stored as the current cookie value, gets an _api suffix
            // while the thread-local ticket stays the raw key; key k1 becomes k1_api.
            handleUserOAuthRequest(oAuthTokenStr + "_api", oAuthTokenStr, oauthTokenObj, rule, IAMUtil.TokenType.ZAPIKEY, isTicketValidated, oAuthScopeList, request, response, clientZaid);
        } else if (oauthTokenObj.getZIDType() == OAuthToken.ZIDType.SERVICEORG || oauthTokenObj.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
            handleAppAccountOAuthRequest(oAuthTokenStr + "_api", oauthTokenObj, rule, IAMUtil.TokenType.ZAPIKEY, oAuthScopeList, request, response);
        }
    }

    /**
     * Checks each sub-scope returned by the cs handler against the token. The zid given to the
     * handler is the current ServiceOrg id, AppAccount id or user ZUID for user tokens, and the
     * token's ZID for org tokens. A null or empty array, bad JSON, or an operation that is not
     * XML-configurable ends with INVALID_CONFIGURATION.
     */
    private void handleOAuthSubscopeRequest(ActionRule rule, OAuthToken token, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        /*
         * For a user token, the current ServiceOrg/AppAccount is set first (if enabled)
         * and its id is used as the zid for the sub-scope lookup.
         */
        boolean isSet = false;
        // Stays empty when the token type is neither user nor org, and for user tokens whose org
        // lookups found nothing. When both ServiceOrg and AppAccount apply, the AppAccount id wins
        // because it is assigned last.
        String zid = "";
        if (csHandler != null) {
            if (token.getZIDType() == OAuthToken.ZIDType.USER) {
                if (filterConfig.getIsSeviceOrgEnabled()) {
                    isSet = true;
                    if (token.getOrgUserZidType() == OAuthToken.ZIDType.SERVICEORG) {
                        setCurrentServiceOrg(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response, token.getOrgUserZid());
                    } else {
                        setCurrentServiceOrg(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response);
                    }
                    if (IAMUtil.getCurrentServiceOrg() != null) {
                        zid = String.valueOf(IAMUtil.getCurrentServiceOrg().getZSOID());
                    }
                }
                // AppAccount selection is skipped for user-space requests and for users with no
                // org (ZOID -1).
                if (filterConfig.getIsAppAccountEnabled() && !AccountsUtil.isUserSpaceRequest() && token.getUser().getZOID() != -1) {
                    isSet = true;
                    if (token.getOrgUserZidType() == OAuthToken.ZIDType.APPACCOUNT) {
                        setCurrentAppAccount(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response, token.getOrgUserZid());
                    } else {
                        setCurrentAppAccount(token.getAuthToken(), IAMUtil.TokenType.OAUTHTOKEN, token.getUser().getZUID(), request, response);
                    }
                    if (IAMUtil.getCurrentAppAccount() != null) {
                        zid = IAMUtil.getCurrentAppAccount().getZaaid();
                    }
                }
                if (!isSet) {
                    zid = String.valueOf(token.getUser().getZUID());
                }
            } else if (token.getZIDType() == OAuthToken.ZIDType.SERVICEORG || token.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                zid = token.getUserZID();
            }

            ((SecurityRequestWrapper) request).addRemoteUser(zid);
            JSONArray subScope = csHandler.getOAuthSubScope(zid, request, response);
            LOGGER.log(Level.INFO, "Subscopes array returned {0}", subScope);
            if (subScope == null || subScope.length() == 0) {
                throw new IAMSecurityException("INVALID_CONFIGURATION", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }

            // The rule's operation type is the default; an operation field in a JSON entry
            // overrides it for that entry.
            OAuthTokenManager.OAuthScopeOperation ops = OAuthTokenManager.OAuthScopeOperation.getValue(rule.getOperationType());
            for (int i = 0; i < subScope.length(); i++) {
                try {
                    JSONObject subObj = subScope.getJSONObject(i);
                    String scopeName = subObj.getString("scopename");
                    String subScopeOperationType = subObj.optString("operation", null);

                    // Operation type for sub-scope validation can be obtained both from XML and JSONArray, if configured in both places, obtain from JSON.
                    OAuthTokenManager.OAuthScopeOperation subScopeOps = ops;
                    if (subScopeOperationType != null) {
                        subScopeOps = OAuthTokenManager.OAuthScopeOperation.getValue(subScopeOperationType);
                        if (subScopeOps == null || !subScopeOps.isXmlConfigurable()) {
                            throw new IAMSecurityException("INVALID_CONFIGURATION");
                        }
                    }

                    List<String> oAuthUserScope = null;
                    List<String> oAuthOrgScope = null;
                    // Each scope is checked alone, as a user scope for user tokens or an org scope
                    // for org tokens; any failure from checkForAllowedScopes propagates.
                    if (token.getZIDType() == OAuthToken.ZIDType.USER) {
                        oAuthUserScope = new ArrayList<>(1);
                        oAuthUserScope.add(scopeName);
                    } else if (token.getZIDType() == OAuthToken.ZIDType.SERVICEORG || token.getZIDType() == OAuthToken.ZIDType.APPACCOUNT) {
                        oAuthOrgScope = new ArrayList<>(1);
                        oAuthOrgScope.add(scopeName);
                    }
                    OAuthTokenManager.checkForAllowedScopes(token, oAuthUserScope, oAuthOrgScope, subScopeOps);
                } catch (JSONException e) {
                    LOGGER.log(Level.SEVERE, "Exception while parsing json for subscope handling: JSONArray returned {0}, exception trace {1}", new Object[]{subScope, e});
                    throw new IAMSecurityException("INVALID_CONFIGURATION", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        } else {
            LOGGER.log(Level.INFO, "For Sub scope requests CSHandler Implementation is must");
            throw new IAMSecurityException("INVALID_CONFIGURATION", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Records the ISC hash for the thread before the normal credential update.
     */
    private void updateCredentialsForISCTicket(String validatedTicket, String threadLocalTicket, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, Object tokenSpecificObj, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid) throws IAMException {
        IAMUtil.setCurrentISCTicketHash((String) tokenSpecificObj);
        updateCredentials(validatedTicket, threadLocalTicket, user, roleAsStr, tokenType, rule, isTicketValidated, request, response, domain, clientZaid);
    }

    /**
     * Overload without an org-specific ZID, so the default ServiceOrg and AppAccount selection
     * applies.
     */
    private void updateCredentials(String validatedTicket, String threadLocalTicket, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid) throws IAMException {
        updateCredentials(validatedTicket, threadLocalTicket, user, roleAsStr, tokenType, rule, isTicketValidated, request, response, domain, clientZaid, null, null);
    }

    /**
     * Shared by the ticket, password, OAuth, API-key and ISC paths. It checks the allowed-orgs
     * header, fills thread locals, then either runs client-portal membership checks or selects
     * ServiceOrg and AppAccount, sets principal and roles and enforces rule roles. Unless it
     * returns early or throws, it ends with DoS control and authorization.
     */
    private void updateCredentials(String validatedTicket, String threadLocalTicket, User user, String roleAsStr, IAMUtil.TokenType tokenType, ActionRule rule, boolean isTicketValidated, HttpServletRequest request, HttpServletResponse response, String domain, String clientZaid, OAuthToken.ZIDType zidType, String orgZid) throws IAMException {
        // The allowed-orgs header restricts users to the listed org ids; a header of 1,2 with user
        // ZOID 3 rejects the request. On optional rules the method returns early with no
        // credentials and without DoS control or authorization.
        String allowedOrgsHeader = request.getHeader("X-Zoho-Allowed_Orgs");
        if (allowedOrgsHeader != null) {
            List<String> allowedOrgIds = Arrays.asList(allowedOrgsHeader.split(","));
            String zoid = String.valueOf(user.getZOID());
            if (!allowedOrgIds.contains(zoid)) {
                if (rule.isAuthenticationRequired()) {
                    throw new IAMSecurityException("UNAUTHORIZED_ORG_NETWORK_ACCESS");
                } else {
                    return;
                }
            }
        }
        LogsThreadLocal.setUserInfo(encrypt(threadLocalTicket, user.getZuid()), user.getZuid(), String.valueOf(user.getZOID()));
        // Password auth records no cookie value. Token pairs also record the inner ADT token as
        // the IAM ticket value.
        if (IAMUtil.TokenType.PASSWORD != tokenType) {
            IAMUtil.setCurrentCookieValue(validatedTicket);
            if (AccountsUtil.isTokenPair(validatedTicket)) {
                String dbValue = AccountsUtil.getTokenPairDBValue(validatedTicket);
                TokenPairManager.TokenPairAuthHeader header = TokenPairManager.TokenPairAuthHeader.getInstance(dbValue, null, false);
                if (header != null) {
                    IAMUtil.setCurrentIAMTicketValue(header.getAdtToken());
                }
            }
        }
        IAMUtil.setCurrentTokenType(tokenType);
        IAMUtil.setCurrentTicketDomain(domain);
        IAMUtil.setCurrentUser(user);
        IAMUtil.setCurrentTicket(threadLocalTicket);
        IAMUtil.setCurrentUserInTicketCache(true);

        // Portal requests check membership, then take the principal from the client handler, and
        // the handler's user hook runs only after a fresh validation. The role checks further
        // below do not run for portal requests.
        if (IAMUtil.isValid(clientZaid)) {
            if (clientHandler != null) {
                validateClientPortalMemberRequest(request, validatedTicket, tokenType, clientZaid, user);
                Org org = AuthHeaderManager.getOrg(validatedTicket, tokenType, user.getZOID());    //No I18N
                String zid = clientHandler.getZid(request, org, user);
                if (zid != null) {
                    ((SecurityRequestWrapper) request).addRemoteUser(zid);
                }

                ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(user.getZUID()));
                if (isTicketValidated) {
                    clientHandler.handleClientUser(org, user, request);
                }
            }
        } else {
            // The IAM handler's user hook runs only after a fresh remote validation; its failures
            // are logged.
            if (isTicketValidated && filterConfig.getIAMHandler() != null) {
                try {
                    filterConfig.getIAMHandler().handleUser(user, request, response);
                } catch (IAMException e) {
                    //should not happen
                    LOGGER.log(Level.WARNING, "", e);
                }
            }

            // When the token names an org ZID of matching type, that org is used; otherwise the
            // default selection runs.
            if (filterConfig.getIsSeviceOrgEnabled()) {
                if (zidType == OAuthToken.ZIDType.SERVICEORG && orgZid != null) {
                    setCurrentServiceOrg(validatedTicket, tokenType, user.getZUID(), request, response, orgZid);
                } else {
                    setCurrentServiceOrg(validatedTicket, tokenType, user.getZUID(), request, response);
                }
            }
            if (filterConfig.getIsAppAccountEnabled()) {
                if (zidType == OAuthToken.ZIDType.APPACCOUNT && orgZid != null) {
                    setCurrentAppAccount(validatedTicket, tokenType, user.getZUID(), request, response, orgZid);
                } else {
                    setCurrentAppAccount(validatedTicket, tokenType, user.getZUID(), request, response);
                }

                // The cs handler's AppAccount hook also runs only after a fresh validation; its
                // errors are logged.
                if (isTicketValidated && filterConfig.getIsAppAccountEnabled() && csHandler != null) {
                    try {
                        csHandler.handleAppAccount(IAMUtil.getCurrentAppAccount(), request, response);
                    } catch (IAMException e) {
                        LOGGER.log(Level.WARNING, "", e);
                    }
                }
            }

            // Prefixes the thread name with ZUID, URI and time before the _###_ marker;
            // cleanupIAMCredentials strips through that marker to restore the old name.
            String threadStr = "ZUID-" + user.getZUID() + "-" + request.getRequestURI() + "-" + System.currentTimeMillis() + "_###_" + Thread.currentThread().getName();
            Thread.currentThread().setName(threadStr);
            // A run-as group parameter replaces normal principal selection, and
            // validateRunAsGroupID throws UNAUTHORISED when it is not allowed.
            if (IAMUtil.isValid(rule.getRunAsGroupIdParam()) && IAMUtil.isValid(request.getParameter(rule.getRunAsGroupIdParam()))) {
                validateRunAsGroupID(request, rule, user.getZUID());
            } else {
                // When ServiceOrg or AppAccount support applies, the org id is the principal
                // instead of the user. The user's ZUID or login name (per is.zuid) is used
                // otherwise, or in SOID migration mode when no ServiceOrg was found.
                boolean setZUIDInPrincipal = true;
                if (filterConfig.getIsSeviceOrgEnabled()) {
                    setZUIDInPrincipal = false;
                    if (IAMUtil.getCurrentServiceOrg() != null) {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.log(Level.FINE, "SOID Space switched for the OAuth user : {0} to the group : {1}", new Object[]{user.getZUID(), IAMUtil.getCurrentServiceOrg().getZSOID()});  //No I18N
                        }
                        ((SecurityRequestWrapper) request).addRemoteUser(IAMUtil.getCurrentServiceOrg().getZSOID() + "");
                    } else if (isSoidMigrationMode) {
                        ((SecurityRequestWrapper) request).addRemoteUser(filterConfig.isZuid() ? String.valueOf(user.getZUID()) : user.getLoginName());
                    }
                }
                if (filterConfig.getIsAppAccountEnabled() && !AccountsUtil.isUserSpaceRequest() && user.getZOID() != -1) {
                    setZUIDInPrincipal = false;
                    if (IAMUtil.getCurrentAppAccount() != null) {
                        ((SecurityRequestWrapper) request).addRemoteUser(IAMUtil.getCurrentAppAccount().getZaaid());
                    }
                }
                if (setZUIDInPrincipal) {
                    ((SecurityRequestWrapper) request).addRemoteUser(filterConfig.isZuid() ? String.valueOf(user.getZUID()) : user.getLoginName());
                }
            }

            ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(user.getZUID()));

            LogsThreadLocal.setZUID(user.getZuid());
            // The role string is split on semicolons, so a;b becomes the roles a and b.
            List userRole = URI.split(roleAsStr, ";");
            ((SecurityRequestWrapper) request).addRoles(userRole);
            // Ticket requests to the logout page also drop the cookie here.
            if (tokenType == IAMUtil.TokenType.TICKET) {
                String uri = request.getRequestURI();
                if (uri.equals(filterConfig.getLogoutPage())) {
                    LOGGER.log(Level.FINE, "Logging out. Cookie is being removed : {0}", uri);  //No I18N
                    filterConfig.removeCookie(request, response);
                }
            }
            // The rule passes when either the token roles or the provider's resource role satisfy
            // it, then AppAccount member roles are checked as well.
            String resourceRole = securityFilterConfig.getSecurityProvider().getUserRoleForResource(request, response, rule);
            if (!rule.isAuthorized(roleAsStr) && !rule.isAuthorized(resourceRole)) {
                String userPrincipalName = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
                LOGGER.log(Level.SEVERE, "Unauthorised request. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}", new Object[]{userPrincipalName, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});  //No I18N
                throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
            if (filterConfig.getIsAppAccountEnabled() && !AccountsUtil.isAuthorizedAppAccRole(rule.getAppAccountMemberRoles(), AccountsUtil.getCurrentUserRole())) {
                String userPrincipalName = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
                LOGGER.log(Level.SEVERE, "Unauthorised request for AppAccount. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}", new Object[]{userPrincipalName, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});  //No I18N
                throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
        // Runs for portal and non-portal requests alike.
        DoSController.controlDoS(request, response, rule);
        securityFilterConfig.getSecurityProvider().authorize(request, response, rule);
    }

    /**
     * Overload that picks the AppAccount without a given ZAAID.
     */
    private void setCurrentAppAccount(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        this.setCurrentAppAccount(tokenStr, tokenType, userZuid, request, response, null);
    }

    /**
     * No-op without an IAM handler. An explicit ZAAID must resolve or AA120 is raised; without
     * one, a missing credential may mark a user-space request. Every exception, including AA115
     * for an unset org type, is wrapped as AAP101.
     */
    private void setCurrentAppAccount(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response, String zaaid) throws IAMException {
        if (this.filterConfig.getIAMHandler() == null) {
            return;
        }
        try {
            if (IAMFilterConfigurations.getOrgType() == -1) {
                throw new IAMException(IAMException.IAMErrorCode.AA115);
            }
            Credential credential;
            if (zaaid != null) {
                credential = AuthHeaderManager.getAppAccountDetails(IAMFilterConfigurations.getOrgType(), tokenStr, tokenType, userZuid, zaaid);
                if (credential == null) {
                    LOGGER.log(Level.WARNING, "Unable to get AppAccount from IAM :: ");
                    throw new IAMException(IAMException.IAMErrorCode.AA120);
                }
                setCurrentAppAccount(credential, userZuid, request);
            } else {
                credential = AuthHeaderManager.getAppAccountDetails(IAMFilterConfigurations.getOrgType(), tokenStr, tokenType, userZuid);
                if (credential != null) {
                    setCurrentAppAccount(credential, userZuid, request);
                } else {
                    if (csHandler != null && csHandler.isUserSpace(request, String.valueOf(userZuid))) {
                        AccountsUtil.setUserSpace(true);
                    }
                    LOGGER.log(Level.WARNING, "Unable to get AppAccount from IAM :: ");
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unable to set AppAccount Ticket INF :: " + userZuid + tokenType, e);
            throw new IAMException(IAMException.IAMErrorCode.AAP101, e);
        }
    }

    private void setCurrentServiceOrg(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        setCurrentServiceOrg(tokenStr, tokenType, userZuid, request, response, null);
    }

    /**
     * No-op without an IAM handler, SORG101 when the service org type is unset. An explicit ZSOID
     * must resolve (SORG108) and be enabled (SORG111, with zuid and zsoid stored as request
     * attributes); otherwise all of the user's ServiceOrgs are fetched and the array overload
     * picks one.
     */
    private void setCurrentServiceOrg(String tokenStr, IAMUtil.TokenType tokenType, long userZuid, HttpServletRequest request, HttpServletResponse response, String zsoid) throws IAMException {
        if (filterConfig.getIAMHandler() == null) {
            return;
        }

        if (filterConfig.getSeviceOrgType() == -1) {
            throw new IAMException(IAMException.IAMErrorCode.SORG101);
        }
        if (zsoid != null) {
            ServiceOrg sOrg = AuthHeaderManager.getServiceOrg(tokenStr, tokenType, userZuid, filterConfig.getSeviceOrgType(), IAMUtil.getLong(zsoid));
            if (sOrg == null) {
                throw new IAMException(IAMException.IAMErrorCode.SORG108);
            }
            ServiceOrgMember som = IAMProxy._getIAMInstance().getServiceOrgAPI().getMember(sOrg.getOrgType(), sOrg.getZSOID(), userZuid);
            IAMUtil.setCurrentServiceOrg(sOrg, som);
            if (!sOrg.isEnabled()) {
                LOGGER.log(Level.WARNING, "User `{0}` is not allowed to access inactive ServiceOrg `{1}`", new Object[]{userZuid, sOrg.getZSOID()});
                request.setAttribute("com.adventnet.iam.IAMException.SORG111.zuid", userZuid);
                request.setAttribute("com.adventnet.iam.IAMException.SORG111.zsoid", sOrg.getZSOID());
                throw new IAMException(IAMException.IAMErrorCode.SORG111);
            }
            // Hosts outside the common trusted pattern, when a token-pair cookie is in use or the
            // host is not service-trusted, must be a verified domain of this org or, for org users
            // or no user, a trusted domain.
            String domain = request.getServerName();
            if (!isZohoDomain(domain) && (AccountsUtil.isTokenPairCookie(IAMUtil.getCurrentCookieValue()) || !isServiceTrustedDomain(domain))) {
                ServiceOrgDomain sod = sOrg.getDomain(domain);
                if (sod == null || !sod.isVerified()) {
                    User user = IAMUtil.getCurrentUser();
                    // Accepted as trusted; nothing else to check.
                    if (((user == null) || (user.isOrgUser())) && isTrustedDomain(domain, false)) {
                        ;
                    } else {
                        // With domain validation required by configuration, optional URLs drop to
                        // anonymous access and others fail with ODM02; otherwise only a warning is
                        // logged.
                        if ("true".equals(IAMProxy.getProperty("domain.validation.required", "false"))) {
                            ActionRule rule = (ActionRule) request.getAttribute("urlrule");
                            if (rule.isOptionalURL()) {
                                IAMUtil.cleanupThreadCredentials();
                                LOGGER.log(Level.INFO, "Domain validation failed for an authentication optional URL. Thus current user info is not set");
                                return;
                            } else {
                                throw new IAMException(IAMException.IAMErrorCode.ODM02);
                            }
                        } else {
                            LOGGER.log(Level.WARNING, "untrusted domain is being accessed");
                        }
                    }
                }
            }
            LogsThreadLocal.setCurrentOrgId(String.valueOf(sOrg.getZSOID()));
        } else {
            ServiceOrg[] serviceOrgs = AuthHeaderManager.getServiceOrgs(tokenStr, tokenType, userZuid, filterConfig.getSeviceOrgType());
            setCurrentServiceOrg(serviceOrgs, userZuid, request);
        }
    }

    /**
     * Exchanges a temporary ticket for a token-pair cookie, or confirms an existing one. Ajax
     * callers get TRUE or FALSE in the body; others are redirected.
     */
    private void handleTemporaryTokenForTokenPair(HttpServletRequest request, HttpServletResponse response, String ticket, boolean isAjax, String czaid) throws Exception {
        boolean isClientUser = IAMUtil.isValid(czaid);
        String redirecturl = getRedirectUrl(request, response);
        if (IAMUtil.isValid(ticket)) {
            String tokenPair = IAMProxy._getIAMInstance().getAuthAPI(czaid).validateTokenPairTempTicket(ticket, request.getServerName());

            boolean isSuccess = false;
            if (IAMUtil.isValid(tokenPair)) {
                // A validated result needs at least three colon-separated fields: 10:a:b:1 uses
                // zaid 10, header value b and remember 1, while 10:a:b uses remember -1.
                String ids[] = tokenPair.split(":");
                if (ids.length > 2) {
                    String zaid = ids[0];
                    TokenPairManager.TokenPairAuthHeader tokenPairAuth = TokenPairManager.TokenPairAuthHeader.getInstance(zaid, ids[2], request.getServerName(), isClientUser); // Can be client_portal 
                    TokenPairManager tpm = new TokenPairManager(zaid, isClientUser);
                    // The cookie domain follows the redirect URL's host, widened for wildcard
                    // domains, and is applied only when host-only cookies are not configured.
                    String cookieDomain = IAMUtil.getDomain(redirecturl);
                    if (cookieDomain != null) {
                        if (IAMProxy._getIAMInstance().isWildcardCookieDomain(cookieDomain)) {  // no i18n
                            cookieDomain = IAMUtil.getWildCardDomain(cookieDomain);
                        }
                        if ("false".equals(IAMProxy.getProperty("set.hostonly.cookie", "false"))) {  // no i18n
                            tpm.setCookieDomain(cookieDomain);
                        }
                    }
                    tpm.addAuthHeader(tokenPairAuth);
                    int remember = ids.length > 3 ? IAMUtil.getInt(ids[3]) : -1;
                    boolean isSecure = IAMUtil.isSecure(IAMUtil.getLong(zaid), request.getRequestURL().toString());
                    tpm.setCookie(request, response, remember, isSecure);

                    isSuccess = true;
                }
            }

            if (isAjax) {
                response.getWriter().print(isSuccess ? "TRUE" : "FALSE");
            } else {
                response.sendRedirect(IAMUtil.removeHTTPSplittingChar(redirecturl));
            }
            return;
        } else {
            // Without a ticket a valid existing cookie is enough. Otherwise non-ajax callers are
            // sent to the IAM or client server's /oauthorize/callback with the same query string
            // to obtain a new temporary ticket.
            TokenPairManager.TokenPairAuthHeader cookieTokenPairAuth = TokenPairManager.initTokenPairAuthHeaderFromCookie(request, czaid, isClientUser);
            String cookieTicket = cookieTokenPairAuth != null ? cookieTokenPairAuth.getAuthtoken() : null;
            if (IAMUtil.isValid(cookieTicket)) {
                String ipAddress = request.getRemoteAddr();
                try {
                    Ticket ct = IAMProxy._getIAMInstance().getAuthAPI(czaid).validate(cookieTicket, IAMProxy.getServiceName(), request.getServerName(), ipAddress, null, isClientUser, czaid, request.getHeader(AccountsConstants.MDMTOKENHEADER));
                    if (ct != null) {
                        if (isAjax) {
                            response.getWriter().print("TRUE");
                        } else {
                            response.sendRedirect(IAMUtil.removeHTTPSplittingChar(redirecturl));
                        }
                        return;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Already existing authentication cookie validation failed, hence redirecting to oauthorize/callback to regenerate temp ticket", e);
                }
            }
            //if temp ticket uri is invoked without a valid cookie/ticket
            if (isAjax) {
                response.getWriter().print("FALSE");
                return;
            }
            redirecturl = (isClientUser ? IAMProxy.getClientServerURL() : IAMProxy.getIAMServerURL()) + "/oauthorize/callback?" + request.getQueryString();
            response.sendRedirect(redirecturl);
        }
    }

    /**
     * Encrypts the ticket parameter with the system agent key pair and writes label:ciphertext;
     * writes nothing when no key pair exists.
     */
    private static void validateCustomDomain(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String ticket = request.getParameter("ticket");
        AgentEncryptor en = AgentEncryptor.getPublicKeyPairEncryptor("system", JWTConstants.OAuthKeyType.AgentKeyPair);
        if (en != null) {
            String encryptedTicket = en.encryptUsingPublicKeyPair(ticket);
            response.getWriter().print(en.getKeyPairLabel() + ":" + encryptedTicket);
        }
    }

    /**
     * state must name the same host as the request unless the host ends with the configured
     * excluded domain; otherwise SecurityException. Without state the service's web URL is used.
     */
    private String getRedirectUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String state = request.getParameter("state");
        String redirecturl;
        if (IAMUtil.isValid(state)) {
            redirecturl = state;
            boolean excludeDomainValidation = false;
            if ("true".equals(IAMProxy.getProperty("exclude.tptmpticket.domain.validation", "false"))) {
                String excludedDomain = IAMProxy.getProperty("exclude.tptmpticket.domain.validation.domain", null);
                excludeDomainValidation = IAMUtil.isValid(excludedDomain) && request.getServerName().endsWith(excludedDomain);
            }
            if ((!excludeDomainValidation) && (!request.getServerName().equals(IAMUtil.getDomain(redirecturl)))) {
                throw new SecurityException("Invalid redirect URL");
            }
        } else {
            redirecturl = filterConfig.getService().getWebUrl();
        }
        return redirecturl;
    }

    /**
     * ISC uses iscticket with iscscope (or iscservicename), is private-IP only and needs isczuid.
     * API uses an authtoken from header or parameter with the rule's API scope and may come from
     * any address. A complete ISC pair wins over a complete API pair.
     */
    public void handleISCRequest(HttpServletRequest request, HttpServletResponse response, AuthHeader header) throws Exception {
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        String iscTicket = null;
        String iscScope = null;
        String apiAuthToken = null;
        String apiScope = null;
        String ipAddress = request.getRemoteAddr();
        boolean isInternalAccessOnly = true;

        if (rule.isISC()) {
            iscTicket = request.getParameter("iscticket");
            iscScope = IAMUtil.isValid(request.getParameter("iscscope")) ? request.getParameter("iscscope") : request.getParameter("iscservicename");
        }

        if (rule.isAPI()) {
            if (header != null) {
                apiAuthToken = header.getAuthtoken();
            }
            if (!IAMUtil.isValid(apiAuthToken)) {
                apiAuthToken = request.getParameter("authtoken");
                if (!IAMUtil.isValid(apiAuthToken)) {
                    apiAuthToken = request.getParameter("AUTHTOKEN");
                }
            }
            apiScope = rule.getAPIScope();
        }

        LOGGER.log(Level.FINE, "ISC/API PARAMS : apiScope : {0} apiAuthToken : {1} iscScope : {2} iscTicket : {3}", new Object[]{apiScope, TicketManager.maskTicket(apiAuthToken), iscScope, TicketManager.maskTicket(iscTicket)});
        String maskedIscTicket = TicketManager.maskTicket(iscTicket);

        // Selection: a complete ISC pair, else a complete API pair marked external, else
        // INVALID_SCOPE when a ticket lacks its scope, else INVALID_ISCTICKET.
        if (IAMUtil.isValid(iscTicket) && IAMUtil.isValid(iscScope)) {
            isInternalAccessOnly = true;
        } else if (IAMUtil.isValid(apiAuthToken) && IAMUtil.isValid(apiScope)) {
            isInternalAccessOnly = false;
            iscTicket = apiAuthToken;
            iscScope = apiScope;
        } else if ((IAMUtil.isValid(iscTicket) || IAMUtil.isValid(apiAuthToken))) {
            if ((IAMUtil.isValid(iscTicket) && !IAMUtil.isValid(iscScope)) || (IAMUtil.isValid(apiAuthToken) && !IAMUtil.isValid(apiScope))) {
                LOGGER.log(Level.WARNING, "INVALID ISC/API SCOPE : apiScope : {0} iscScope : {1}", new Object[]{apiScope, iscScope});
                throw new IAMSecurityException("INVALID_SCOPE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            } else {
                LOGGER.log(Level.WARNING, "ISC/API PARAMS MISSING : apiScope : {0} apiAuthToken : {1} iscScope : {2} iscTicket : {3}", new Object[]{apiScope, TicketManager.maskTicket(apiAuthToken), iscScope, maskedIscTicket});
                throw new IAMSecurityException("ISC_PARAMS_MISSING", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        } else {
            LOGGER.log(Level.WARNING, "INVALID ISC/API TICKET : apiAuthToken : {0} iscTicket : {1}", new Object[]{TicketManager.maskTicket(apiAuthToken), maskedIscTicket});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        long zuid = IAMUtil.getLong(request.getParameter("isczuid"));
        // Only the ISC path enforces a private caller IP and a zuid other than -1.
        if (isInternalAccessOnly) {
            if (!IAMUtil.isPrivateIP(request)) {
                throw new IAMSecurityException("INTERNAL_IP_ACCESS_ONLY", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            } else if (zuid == -1) {
                LOGGER.log(Level.WARNING, "ISCZUID INVALID : {0}", zuid);
                throw new IAMSecurityException("INVALID_ISCZUID", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
        boolean isTicketValidated = false;
        // Looks the ticket up through ISCTicketManager.getTicket first and loads it remotely on a
        // miss, which marks it as freshly validated.
        Ticket iscTicketObj = ISCTicketManager.getTicket(iscTicket, zuid, filterConfig.getServiceName(), iscScope, isInternalAccessOnly, ipAddress);
        if (iscTicketObj == null) {
            iscTicketObj = ISCTicketManager.loadISCTicket(iscTicket, zuid, filterConfig.getServiceName(), iscScope, isInternalAccessOnly, request);
            isTicketValidated = true;
        }

        if (iscTicketObj != null) {
            // The hash joins ticket, zuid, scope and the internal flag with -ZISC-, so t, 5, s,
            // true gives t-ZISC-5-ZISC-s-ZISC-true. ISC gets token type ISCTICKET and API gets
            // AUTHOKEN.
            String iscHash = iscTicket + "-ZISC-" + zuid + "-ZISC-" + iscScope + "-ZISC-" + isInternalAccessOnly;
            IAMUtil.TokenType tokType = isInternalAccessOnly ? IAMUtil.TokenType.ISCTICKET : IAMUtil.TokenType.AUTHOKEN;
            updateCredentialsForISCTicket(iscTicket, iscTicket, iscTicketObj, iscTicketObj.getRoles(), tokType, rule, isTicketValidated, iscHash, request, response, iscTicketObj.getDomain(), null);
        } else {
            LOGGER.log(Level.WARNING, "ISC Validate Failed ISC/API params :  Ticket : {0} SCOPE: {1} INTERNAL : {2}", new Object[]{maskedIscTicket, iscScope, isInternalAccessOnly});
            throw new IAMSecurityException("INVALID_ISCTICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * The cs handler chooses the current AppAccount by ZAAID when present; otherwise only a
     * single-entry list yields one. With no choice there is no org context, only a log line, and
     * the host must pass the trusted-domain checks before thread credentials are set.
     */
    private void setCurrentAppAccount(Credential credential, long zuid, HttpServletRequest request) throws IAMException {
        if (credential != null) {
            AppAccount[] appAccountArr = credential.getAppAccounts();
            AppAccount currentAppAcc = null;
            if (csHandler != null) {
                if (csHandler.isUserSpace(request, String.valueOf(zuid))) {
                    AccountsUtil.setUserSpace(true);
                }
                String zaaid = csHandler.getCurrentAppAccount(request, appAccountArr, String.valueOf(zuid), credential.getDefaultAppAccountID());
                currentAppAcc = credential.getAppAccountForZaaid(zaaid);
            } else if (appAccountArr != null && appAccountArr.length == 1) {
                currentAppAcc = appAccountArr[0];
            }
            if (currentAppAcc == null) {
                String currentAppDetails = appAccountArr == null ? " Appaccount null" : (" Appaccount Size : " + appAccountArr.length);
                LOGGER.log(Level.INFO, "Unable to get current AppAccount " + String.valueOf(zuid) + currentAppDetails);
                return;
            }
            String domain = request.getServerName();
            // There is no per-org verified-domain list here; the trusted-domain check with the
            // common pattern covers org and user trusted domains.
            if (!isTrustedDomain(domain, true) && (AccountsUtil.isTokenPairCookie(IAMUtil.getCurrentCookieValue()) || !isServiceTrustedDomain(domain))) {
                if ("true".equals(IAMProxy.getProperty("domain.validation.required", "false"))) {
                    ActionRule rule = (ActionRule) request.getAttribute("urlrule");
                    if (rule.isOptionalURL()) {
                        IAMUtil.cleanupThreadCredentials();
                        LOGGER.log(Level.INFO, "Domain validation failed for an authentication optional URL. Thus current user info is not set");
                        return;
                    } else {
                        throw new IAMException(IAMException.IAMErrorCode.ODM02);
                    }
                } else {
                    LOGGER.log(Level.WARNING, "untrusted domain is being accessed");
                }
            }
            LogsThreadLocal.setCurrentOrgId(currentAppAcc.getZaaid());
            IAMUtil.setThreadCredentials(credential, currentAppAcc, credential.getAccountMember(currentAppAcc, zuid));
        }
    }

    /**
     * Services with several orgs let the IAM handler pick by ZSOID; a ZSOID missing from the list
     * is Z120, and null leaves none set with a warning. Single-org services reject more than one
     * entry with SORG106 and load the member record. The current org must then be enabled and pass
     * the same domain checks as the ZSOID overload.
     */
    private void setCurrentServiceOrg(ServiceOrg[] serviceOrgs, long zuid, HttpServletRequest request) throws IAMException {
        if (serviceOrgs != null) {
            if (!filterConfig.getIsSingleSeviceOrg()) {
                String zsoid = filterConfig.getIAMHandler().getCurrentServiceOrg(request, serviceOrgs);
                ServiceOrg currentServiceOrg = null;
                for (ServiceOrg sorg : serviceOrgs) {
                    if (sorg.getZsoid().equals(zsoid)) {
                        currentServiceOrg = sorg;
                        break;
                    }
                }
                if ((zsoid != null) && (currentServiceOrg == null)) {
                    throw new IAMException(IAMException.IAMErrorCode.Z120);
                }
                if (currentServiceOrg != null) {
                    IAMUtil.setCurrentServiceOrg(currentServiceOrg, null);
                } else {
                    LOGGER.log(Level.WARNING, "IAMHandler.getCurrentServiceOrg method doesn't return Current ServiceOrg.");
                }
            } else {
                if (serviceOrgs.length > 1) {
                    //More than one serviceOrg  is avaliable error
                    LOGGER.log(Level.WARNING, "{0}. ZUID : {1}, ServiceOrgs : {2}", new Object[]{IAMException.IAMErrorCode.SORG106.getDescription(), zuid, Arrays.asList(serviceOrgs)});
                    throw new IAMException(IAMException.IAMErrorCode.SORG106);
                }
                ServiceOrg serviceOrg = serviceOrgs[0];
                ServiceOrgMember som = IAMProxy._getIAMInstance().getServiceOrgAPI().getMember(serviceOrg.getOrgType(), serviceOrg.getZSOID(), zuid);
                IAMUtil.setCurrentServiceOrg(serviceOrg, som);
            }
        }
        // Reads back whatever ServiceOrg the thread now holds and validates it.
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if (currentServiceOrg != null) {
            if (!currentServiceOrg.isEnabled()) {
                LOGGER.log(Level.WARNING, "User `{0}` is not allowed to access inactive ServiceOrg `{1}`", new Object[]{zuid, currentServiceOrg.getZSOID()});
                request.setAttribute("com.adventnet.iam.IAMException.SORG111.zuid", zuid);
                request.setAttribute("com.adventnet.iam.IAMException.SORG111.zsoid", currentServiceOrg.getZSOID());
                throw new IAMException(IAMException.IAMErrorCode.SORG111);
            }
            String domain = request.getServerName();
            if (!isZohoDomain(domain) && (AccountsUtil.isTokenPairCookie(IAMUtil.getCurrentCookieValue()) || !isServiceTrustedDomain(domain))) {
                ServiceOrgDomain sod = currentServiceOrg.getDomain(domain);
                if (sod == null || !sod.isVerified()) {
                    User user = IAMUtil.getCurrentUser();
                    if (((user == null) || (user.isOrgUser())) && isTrustedDomain(domain, false)) {
                        ;
                    } else {
                        if ("true".equals(IAMProxy.getProperty("domain.validation.required", "false"))) {
                            ActionRule rule = (ActionRule) request.getAttribute("urlrule");
                            if (rule.isOptionalURL()) {
                                IAMUtil.cleanupThreadCredentials();
                                LOGGER.log(Level.INFO, "Domain validation failed for an authentication optional URL. Thus current user info is not set");
                                return;
                            } else {
                                throw new IAMException(IAMException.IAMErrorCode.ODM02);
                            }
                        } else {
                            LOGGER.log(Level.WARNING, "untrusted domain is being accessed");
                        }
                    }
                }
            }
            LogsThreadLocal.setCurrentOrgId(String.valueOf(currentServiceOrg.getZSOID()));
        }
    }

    /**
     * Lets a user act as a group. The group type comes from the type parameter or is looked up
     * from the group id, and AppAccount and ServiceOrg types use different validators. On success
     * the group id becomes principal and the current user becomes the group's user record; any
     * failure or exception ends in UNAUTHORISED.
     */
    public void validateRunAsGroupID(HttpServletRequest request, ActionRule rule, long zuid) {
        String runAsGIDStr = request.getParameter(rule.getRunAsGroupIdParam());
        String runAsGIDTypeStr = request.getParameter(rule.getRunAsGroupTypeParam());
        request.getParameter("servicename");
        long runAsZGID = IAMUtil.getLong(runAsGIDStr);
        int groupType = -1;
        boolean runAsGroupAuthorized = false;
        try {
            if (runAsGIDTypeStr != null) {
                groupType = IAMUtil.getInt(runAsGIDTypeStr);
            } else {
                groupType = IAMProxy._getIAMInstance().getServiceOrgAPI().getRunAsGroupServiceOrgType(runAsZGID);
            }
            boolean isValidRunAsGroup = false;
            if (AccountsConstants.OrgType.isAppAccountType(groupType)) {
                isValidRunAsGroup = IAMProxy._getIAMInstance().getAppAccountVOAPI().validateRunAsAppAccount(groupType, runAsZGID, zuid);
            } else {
                isValidRunAsGroup = IAMProxy._getIAMInstance().getServiceOrgAPI().validateRunAsGroup(groupType, runAsZGID, zuid);
            }
            if (isValidRunAsGroup) {
                ((SecurityRequestWrapper) request).addRemoteUser(runAsZGID + "");
                IAMUtil.setCurrentUser(IAMProxy._getIAMInstance().getUserAPI().getUser(runAsZGID));
                runAsGroupAuthorized = true;
            }
        } catch (Exception gex) {
            LOGGER.log(Level.WARNING, null, gex);
        }
        if (!runAsGroupAuthorized) {
            LOGGER.log(Level.SEVERE, "Unauthorised request for Group runas-groupid-param : {0}, runas-grouptype-param : {1} - {2}. USER \"{3}\" has invoked the request uri \"{4}\" from the IP \"{5}\". The configured rule is :\n{6}", new Object[]{runAsGIDStr, runAsGIDTypeStr, groupType, (zuid), request.getRequestURI(), request.getRemoteAddr(), rule.toString()});  //No I18N
            throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }

    /**
     * Applies the security properties: internal server URLs, also exported as system properties,
     * the HTTP transferer, handler classes loaded reflectively from the context class loader,
     * service name, pages, flags and cache validity. Handler classes need public no-argument
     * constructors, and load failures propagate to init. It ends by resetting the IAM proxy
     * instance so the new settings take effect.
     */
    public void initProperties() throws Exception {
        Properties properties = securityFilterConfig.getSecurityProperties();
        if (properties.containsKey("com.adventnet.iam.internal.server")) {
            String internalServer = properties.getProperty("com.adventnet.iam.internal.server");
            IAMProxy.setIAMInternalServerURL(internalServer);
            System.setProperty("com.adventnet.iam.internal.server", internalServer);
            // A slash is added before the resource context only when the server URL lacks one.
            String restServer = internalServer + (internalServer.endsWith("/") ? "" : "/") + AccountsConstants.ACCOUNTS_SLASH_RESOURCE_CONTEXT;
            System.setProperty("com.zoho.resource.accounts.server", restServer);
        }
        TransfererImpl.setHTTPTransferer(new AccountsTransferer());
        if (properties.containsKey("com.adventnet.iam.apikey")) {
            System.setProperty("com.adventnet.iam.apikey", properties.getProperty("com.adventnet.iam.apikey"));
        }

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        String handlerClass = properties.getProperty("com.adventnet.iam.handler");
        if (handlerClass != null) {
            filterConfig.setIAMHandler((IAMHandler) (classLoader.loadClass(handlerClass).newInstance()));
        }
        String oauthhandlerClass = properties.getProperty("com.zoho.oauth.handler");
        if (oauthhandlerClass != null) {
            filterConfig.setOAuthHandler((OAuthServiceHandler) (classLoader.loadClass(oauthhandlerClass).newInstance()));
        }
        String clientHandlerClass = properties.getProperty("com.zoho.client.handler");
        if (clientHandlerClass != null) {
            clientHandler = (ClientHandler) (classLoader.loadClass(clientHandlerClass).newInstance());
            clientHandler.init(properties);
        }
        String csHandlerClass = properties.getProperty("com.zoho.cs.handler");
        if (csHandlerClass != null) {
            csHandler = (CSHandler) (classLoader.loadClass(csHandlerClass).newInstance());
        }
        String zoHandlerClass = properties.getProperty("com.zoho.zohoone.handler");
        if (zoHandlerClass != null) {
            zoHandler = (ZohoOneHandler) (classLoader.loadClass(zoHandlerClass).newInstance());
        }
        String ediscHandlerName = properties.getProperty("com.zoho.ediscovery.handler");
        if (IAMUtil.isValid(ediscHandlerName)) {
            EDiscoveryRequestHandler.init(ediscHandlerName);
        }

        // A configured service name also becomes the proxy's name and, when unset, the system
        // property. Otherwise the system property is used, and a null value is rejected later by
        // authenticate.
        if (properties.containsKey("service.name")) {
            filterConfig.setServiceName(properties.getProperty("service.name"));
            IAMProxy.setServiceName(properties.getProperty("service.name"));
            if (System.getProperty("service.name") == null) {
                System.setProperty("service.name", filterConfig.getServiceName());
            }
        } else {
            filterConfig.setServiceName(System.getProperty("service.name"));
        }
        URI.setCurrentAppName(filterConfig.getServiceName());
        if (securityFilterConfig.isDevelopmentMode()) {
            URI.setDevelopmentMode(securityFilterConfig.isDevelopmentMode());
        }
        if (properties.containsKey("login.page")) {
            filterConfig.setLoginPage(properties.getProperty("login.page"));
        }
        if (properties.containsKey("logout.page")) {
            filterConfig.setLogoutPage(properties.getProperty("logout.page"));
        }
        if (properties.containsKey("is.zuid")) {
            filterConfig.setisZuid("true".equals(properties.getProperty("is.zuid")));
        }
        if (properties.containsKey("disable.ie.nocache")) {
            filterConfig.setIECacheDisabled("true".equals(properties.getProperty("disable.ie.nocache")));
        }
        if (properties.containsKey("enable.currentuser.cache")) {
            System.setProperty("enable.currentuser.cache", properties.getProperty("enable.currentuser.cache"));
        }
        if (IAMUtil.isValid(properties.getProperty("com.adventnet.iam.cryptolendelim"))) {
            CryptoUtil.setLengthDelimiter(properties.getProperty("com.adventnet.iam.cryptolendelim"));
        }
        // Both validity values are seconds; the setters convert them to milliseconds.
        if (properties.containsKey("ticket.cache.validity")) {
            this.setTicketCacheValidity(Integer.parseInt(properties.getProperty("ticket.cache.validity")));
        }
        if (properties.containsKey("iscticket.cache.validity")) {
            this.setISCTicketCacheValidity(Integer.parseInt(properties.getProperty("iscticket.cache.validity")));
        }
        /*
         * In migration mode, the ZUID or login name is set as the principal
         * when no current ServiceOrg is found.
         */
        if (properties.containsKey("soid.migration.mode")) {
            isSoidMigrationMode = "true".equals(properties.getProperty("soid.migration.mode"));
        }
        if (properties.containsKey("use.iam.login")) {
            filterConfig.setRedirectToIAMLogin("true".equals(properties.getProperty("use.iam.login")));
        }
        LOGGER.log(Level.INFO, "\n\n\n\nSECURITY_INFO_STATEMENT - SecurityFilterProperties initialized\n\n\n\n");
        IAMProxy.resetIAMProxyInstance();
    }

    /**
     * Undoes authenticate's per-thread state in separately guarded steps, so one failure does not
     * skip the next. The thread name after the first _###_ is restored: ZUID-5-/a-99_###_worker-1
     * becomes worker-1, and names without the marker are kept.
     */
    public void cleanupIAMCredentials(HttpServletRequest request) {
        try {
            IAMUtil.cleanupThreadCredentials();

            String threadName = Thread.currentThread().getName();
            int idx = -1;
            if (threadName != null && ((idx = threadName.indexOf("_###_")) != -1)) {
                Thread.currentThread().setName(threadName.substring(idx + 5));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while cleaning up credentials", ex);
        }
        try {
            IAMUtil.setCurrentRequest(null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while setting the current request as null", ex);
        }
    }

    public boolean isTrustedIP(HttpServletRequest request) {
        return IAMUtil.isTrustedIP(request.getRemoteAddr());
    }

    /**
     * Returns the stateless cookie only when the current rule has a stateless_ auth type;
     * otherwise, or on any error, null.
     */
    public String GET_IAM_STATELESS_COOKIE(HttpServletRequest request){
        try {
            String statelessCookie = IAMUtil.GET_STATELESS_COOKIE(request);
            if(!IAMUtil.isValid(statelessCookie)){
                return null;
            }
            
            ActionRule rule = (ActionRule) request.getAttribute("urlrule");
            if( ! IAMUtil.isValid( getStatelessAuthType(rule))){
                return null;
            }
            
            return statelessCookie;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in fetching Stateless Cookie", ex);
            return null;
        }
    }

    /**
     * Returns the token-pair cookie value, or null after logging any error.
     */
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        try {
            return IAMUtil.GET_TOKENPAIR_COOKIE(request);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * With a label the value is decrypted with that labelled key, else with the default one.
     */
    public String decrypt(String decrypt_label, String parameterValue) throws Exception {
        if (decrypt_label != null) {
            return CryptoUtil.decrypt(decrypt_label, parameterValue, false);
        }
        return CryptoUtil.decrypt(parameterValue, false);
    }

    public String getIAMCookieDomain() {
        return IAMProxy.getIAMCookieDomain();
    }

    public String getCookieDomain(String domain) {
        return IAMUtil.getCookieDomain(domain);
    }

    /**
     * Uses the load-balancer header, with a configurable name, only when the direct peer is a
     * known LB SSL IP and the header holds a valid IP; otherwise the direct address.
     */
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        String LBHeader = request.getHeader(IAMProxy.getProperty("lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP"));
        String ipAddress = (LBHeader != null && IAMProxy._getIAMInstance().isLBSSLIP(remoteIp)) ? LBHeader : remoteIp;
        return IAMUtil.isIP(ipAddress) ? ipAddress : remoteIp;
    }

    public String sha512Hex(String input) {
        return CryptoUtil.sha512Hex(input);
    }

    /**
     * For API rules a query ticket disables the cookie and gives null. A cookie is accepted on GET
     * when CSRF checks are disabled for GET APIs, or when the rule is CSRF protected or its CSRF
     * token validates, which also marks the response as cookie-authenticated. Otherwise optional
     * GET requests get null and everything else INVALID_TICKET.
     */
    private String getCSRFValidatedCookieTicket(String cookieTicket, String queryTicket, ActionRule rule, HttpServletRequest request, HttpServletResponse response) {
        if (IAMUtil.isValid(queryTicket)) {
            return null;
        } else if (IAMUtil.isValid(cookieTicket)) {
            //No CSRF protection for get Api
            if (securityFilterConfig.isCSRFCheckDisabledForGetApi() && "get".equalsIgnoreCase(request.getMethod())) {
                return cookieTicket;
            } else if (rule.isCSRFProtected() || rule.validateCSRFToken((SecurityRequestWrapper) request, response)) {
                ((SecurityResponseWrapper)response).setApiAuthenticatedViaCookie();
                return cookieTicket;
            } else if (!rule.isOptionalURL() || !"get".equalsIgnoreCase(request.getMethod())) {
                throw new IAMSecurityException("INVALID_TICKET", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
        }
        return null;
    }
    
    /**
     * Accepts GET when the global or the rule-level GET CSRF skip applies, else needs CSRF
     * protection or a valid token. It never throws; failure returns null.
     */
    private String getCSRFValidatedStatelessCookie(String statelessCookie, ActionRule rule, HttpServletRequest request, HttpServletResponse response) {
        if (IAMUtil.isValid(statelessCookie)) {
            if("get".equalsIgnoreCase(request.getMethod()) && ( securityFilterConfig.isCSRFCheckDisabledForGetApi() || rule.isCSRFCheckDisabledForGetApi())){
                return statelessCookie;
            } else if ( rule.isCSRFProtected() || rule.validateCSRFToken((SecurityRequestWrapper) request, response)) {
                ((SecurityResponseWrapper)response).setApiAuthenticatedViaCookie();
                return statelessCookie;
            }
        }
        
        return null;
    }

    /**
     * Converts seconds to milliseconds, so 300 becomes 300000.
     */
    public void setTicketCacheValidity(int seconds) {
        TicketManager.setTicketCacheValidity(seconds * 1000);
    }

    public void setISCTicketCacheValidity(int seconds) {
        ISCTicketManager.setTicketCacheValidity(seconds * 1000);
    }

    /**
     * Cross-service URIs are handled entirely here. DoS control runs first, and a DoS rejection is
     * written through HandlerInvoker instead of thrown; true tells the caller to stop.
     */
    private boolean handleCORS(HttpServletRequest request, HttpServletResponse response, String uri, ActionRule rule) throws IOException {
        if (HandlerInvoker.isCrossServiceRequest(uri)) {
            try {
                DoSController.controlDoS(request, response, rule);
            } catch (IAMSecurityException ex) {
                HandlerInvoker.handleSecurityException(request, response, ex);
                return true;
            }
            HandlerInvoker.handleCrossServiceRequst(csHandler, request, response);
            return true;
        }
        return false;
    }

    /**
     * Looks the ticket up through TicketManager first, then the user API; returns -1 when the
     * ticket is empty or no user is found.
     */
    public long getUserRegisteredTime(String ticket) {
        if (IAMUtil.isValid(ticket)) {
            User user = TicketManager.getTicket(ticket, IAMUtil.getCurrentRequest(), null, filterConfig.getServiceName(), IAMUtil.getCurrentRequest().getServerName());
            if (user == null) {
                try {
                    user = IAMProxy._getIAMInstance().getUserAPI().getTicketUser(ticket);
                } catch (IAMException ex) {
                    LOGGER.log(Level.SEVERE, "INVALID TICKET");
                }
            }
            if (user != null) {
                return user.getRegisteredTime();
            }
        }
        return -1;
    }

    /**
     * Token-pair cookies must resolve to a user, or the ADT and BDT cookies may be removed
     * (configuration default true) and INVALID_TICKET thrown. Other tickets are treated as
     * stateless cookies: the part after _ in a two-part stateless_ type names the key for the
     * signature check, and signed data u:12345 yields 12345. Any mismatch returns -1.
     */
    public long getUserRegisteredTime(String ticket, HttpServletRequest request, HttpServletResponse response) {
        if (IAMUtil.isValid(ticket)) {
            String clientZaid = IAMUtil.getCurrentPortalZAID();
            if (AccountsUtil.isTokenPairCookie(ticket)) {
                User user = TicketManager.getTicket(ticket, IAMUtil.getCurrentRequest(), clientZaid, filterConfig.getServiceName(), IAMUtil.getCurrentRequest().getServerName());
                if (user == null) {
                    try {
                        user = IAMProxy._getIAMInstance().getUserAPI(clientZaid).getTicketUser(ticket);
                    } catch (IAMException ex) {
                        LOGGER.log(Level.SEVERE, "INVALID TICKET");
                    }
                }
                if (user != null) {
                    return user.getRegisteredTime();
                }
                if ("true".equals(IAMProxy.getProperty("remove.cookies.on.invalid.ticket", "true"))) {
                    IAMUtil.removeCookie(AccountsConfiguration.IAM_ADT_COOKIE_NAME.toStringValue(), request.getServerName(), response);
                    IAMUtil.removeCookie(AccountsConfiguration.IAM_BDT_COOKIE_NAME.toStringValue(), request.getServerName(), response);
                }
                throw new IAMSecurityException("INVALID_TICKET");
            } else {
              ActionRule rule = (ActionRule) request.getAttribute("urlrule");
              String statelessAuthType = getStatelessAuthType(rule);

              if (IAMUtil.isValid(statelessAuthType)) {
                String[] statelessAuthParams = statelessAuthType.split("_");
                if(statelessAuthParams.length == 2) {
                  try {
                    ticket = URLDecoder.decode(ticket, "UTF-8");
                    String data = IAMUtil.validateSignatureAndGetData(ticket, statelessAuthParams[1]);
                    if (!IAMUtil.isValid(data)) {
                      return -1;
                    }
                    String[] signedData = data.split(":");
                    return (signedData.length == 2) ? IAMUtil.getLong(signedData[1]) : -1;
                  } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "INVALID TICKET", e);
                    return -1;
                  }
                }
              }
            }
        }
        return -1;
    }
    
    /**
     * The first auth type starting with stateless_, or null when the rule or its list is missing.
     */
    private static String getStatelessAuthType(ActionRule rule){
        if(rule != null){
            List<String> authtypelist = rule.getAuthTypeList();
            if(authtypelist != null){
                for (String authtype : authtypelist) {
                    if (authtype.startsWith("stateless_")) {
                        return authtype;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the exact name MD5 selects MD5; any other non-empty name means SHA512, and an empty one
     * uses the default.
     */
    public String encrypt(String password, String salt, String algorithm) {
        if (IAMUtil.isValid(algorithm)) {
            if ("MD5".equals(algorithm)) {
                return IAMUtil.encrypt(password, salt, IAMUtil.EncryptionAlgorithm.MD5);
            } else {
                return IAMUtil.encrypt(password, salt, IAMUtil.EncryptionAlgorithm.SHA512);
            }
        }
        return IAMUtil.encrypt(password, salt);
    }

    /**
     * Static cache of service public keys, keyed by service name or by name_label. The clear paths
     * replace the map instead of emptying it.
     */
    private static Map<String, String> publicKeyMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Each name is fetched once and kept until a clear path replaces the map.
     */
    public String getServicePublicKey(String serviceName) {
        if (publicKeyMap.containsKey(serviceName)) {
            return publicKeyMap.get(serviceName);
        }
        String publicKey = IAMProxy._getIAMInstance().getServiceAPI().getService(serviceName).getPublicKey();
        publicKeyMap.put(serviceName, publicKey);
        return publicKey;
    }

    /**
     * Keyed as name_label, so svc with k1 becomes svc_k1; lookup failures return null and are not
     * cached.
     */
    public String getServicePublicKey(String serviceName, String keyLabel) {
        if (publicKeyMap.containsKey(serviceName + "_" + keyLabel)) {
            return publicKeyMap.get(serviceName + "_" + keyLabel);
        }
        String publicKey = null;
        try {
            publicKey = IAMProxy._getIAMInstance().getServiceAPI().getServicePublicKey(serviceName, keyLabel);
            publicKeyMap.put(serviceName + "_" + keyLabel, publicKey);
        } catch (IAMException ex) {
            LOGGER.log(Level.WARNING, "Exception while fetching public key for service " + serviceName + " label " + keyLabel, ex);
        }

        return publicKey;
    }

    public static String encrypt(String ticket, long zuid) {
        return encrypt(ticket, String.valueOf(zuid));
    }

    /**
     * Hashes half the ticket with the id instead of logging the ticket: ticket abcdef with zid 42
     * gives md5 of abc_42. A null ticket, or any error, gives null.
     */
    public static String encrypt(String ticket, String zid) {
        if (ticket != null) {
            try {
                ticket = ticket.substring(0, (ticket.length() / 2));
                ticket = ticket + "_" + zid;
                return CodecUtil.md5(new String[]{ticket});
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Built lazily once per clear-cache cycle by getRequestComponentBlackListPatterns; null before
     * that and after a reset.
     */
    private static Map<String, String> requestFirewallPatterns = null;
    private static boolean isRequestFirewallPatternsUpdated = false;
    /**
     * Sizes for the per-user trusted-domain LRU caches: up to 5000 entries, evicting 500 at a
     * time.
     */
    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;

    /**
     * Null keys or values are skipped, so missing configuration entries leave no entry.
     */
    private void addRequestFirewallPatterns(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (requestFirewallPatterns == null) {
            requestFirewallPatterns = new HashMap<String, String>();
        }
        requestFirewallPatterns.put(key, value);

    }

    /**
     * Skipped for the accounts service itself; otherwise copies the service's firewall
     * configuration values as strings. Failures log only the message.
     */
    private void addServiceRequestFirewallPatterns() {
        if (AccountsConstants.ACCOUNTS_SERVICE_NAME.equals(filterConfig.getServiceName())) {
            return;
        }
        try {
            VO serviceSystemConfigs = IAMProxy._getIAMInstance().getServiceAPI().getFriewallSystemConfiguration(filterConfig.getServiceName());
            Map<String, Object> configurations = serviceSystemConfigs.getData();
            if (configurations != null && configurations.size() > 0) {
                for (String key : configurations.keySet()) {
                    addRequestFirewallPatterns(key, configurations.get(key).toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, " Exception occurred while getting Service level configuration ", ex.getMessage());
        }
    }

    private void addCommonRequestFirewallPatterns() {
        for (String key : RequestFirewall.REQUEST_FIREWALL_PATTERN_NAMES_LIST) {
            addRequestFirewallPatterns(key, AccountsConfiguration.getConfiguration(key, null));
        }
    }

    /**
     * Service patterns take precedence, and common ones are loaded only when the service supplied
     * none. The updated flag is set even when the service lookup fails, so nothing reloads until a
     * clear.
     */
    public Map<String, String> getRequestComponentBlackListPatterns() {
        try {
            if (!isRequestFirewallPatternsUpdated) {
                addServiceRequestFirewallPatterns();
                if (requestFirewallPatterns == null || requestFirewallPatterns.isEmpty()) {
                    addCommonRequestFirewallPatterns();
                }
                isRequestFirewallPatternsUpdated = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting Black listed patterns from IAM", ex);
        }
        return requestFirewallPatterns;
    }

    /**
     * One hour, 3600 × 1000 = 3600000 ms.
     */
    static int CACHE_VALIDITY = 3600 * 1000; //ms
    /**
     * Org verified-domain patterns, cached per user ZUID.
     */
    private static final LRUCacheMap<Long, Pattern> ORGTRUSTEDDOMAINS = new LRUCacheMap<Long, Pattern>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);
    /**
     * User trusted-domain patterns, cached per ZUID.
     */
    private static final LRUCacheMap<Long, Pattern> USERTRUSTEDDOMAINS = new LRUCacheMap<Long, Pattern>(MAX_ENTRIES, EVICTION_BATCH_SIZE, CACHE_VALIDITY, TimeUnit.MILLISECONDS);

    /**
     * Compiled on first use from configuration. The common and service patterns are reset by the
     * clear paths; the portal and CORS patterns stay for the life of the class.
     */
    private static Pattern commonTrustedDomainPattern = null;
    private static Pattern portalTrustedDomainPattern = null;
    private static Pattern corsTrustedDomainPattern = null;
    private static Pattern serviceTrustedDomainPattern = null;

    /**
     * First gate for domain checks: the configurable common pattern, then for valid client portals
     * a pattern combining a default, configuration and the clientportal.trusted.domain property,
     * then a CORS pattern for one fixed field-path rule. matches() needs the whole host to match.
     */
    private boolean isZohoDomain(String domain) {
        if (commonTrustedDomainPattern == null) {
            String trustedDomainPatternStr = AccountsConfiguration.getConfiguration("trusted.domain.pattern", ".*\\.examplecorp\\.example");
            commonTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
        }
        boolean isTrustedDomain = commonTrustedDomainPattern.matcher(domain).matches();
        if (isTrustedDomain) {
            return true;
        } else if (IAMUtil.isValidClientPortal()) {
            if (portalTrustedDomainPattern == null) {
                String trustedDomainPatternStr = ".*\\.examplecorpportal\\.example";
                // The default is ORed with the configured value, so when the configuration is
                // absent the default appears twice and matches the same hosts.
                trustedDomainPatternStr = trustedDomainPatternStr + "|" + AccountsConfiguration.getConfiguration("trusted.portal.domain.pattern", trustedDomainPatternStr);
                String cServicePattern = IAMProxy.getProperty("clientportal.trusted.domain", null);
                if (cServicePattern != null) {
                    trustedDomainPatternStr = trustedDomainPatternStr + "|" + cServicePattern;
                }
                portalTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
            }
            boolean isPortalTrustedDomain = portalTrustedDomainPattern.matcher(domain).matches();
            if (isPortalTrustedDomain) {
                return true;
            }
        }

        HttpServletRequest request = IAMUtil.getCurrentRequest();
        ActionRule rule;
        if (request != null && (rule = (ActionRule) request.getAttribute("urlrule")) != null) { // no i18n
            if ("/~za~/[a-zA-Z0-9]+/(vfields|ufields)".equals(rule.getPath())) { // no i18n
                if (corsTrustedDomainPattern == null) {
                    String trustedDomainPatternStr = ".*\\.examplecorp\\.example";
                    trustedDomainPatternStr += "|" + AccountsConfiguration.getConfiguration("trusted.cors.domain.pattern", trustedDomainPatternStr);
                    corsTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
                }
                if (corsTrustedDomainPattern.matcher(domain).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isServiceTrustedDomain(String domain) {
        if (serviceTrustedDomainPattern == null) {
            String trustedDomainPatternStr = IAMProxy.getProperty("service.trusted.domain.pattern", ".*\\.examplecorp\\.example");
            serviceTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
        }
        if (serviceTrustedDomainPattern.matcher(domain).matches()) {
            return true;
        }
        return false;
    }

    /**
     * After the optional common check a current user is required. Their org's verified domains are
     * tried, then session trusted domains, then, when user.trusted.domain.required (default true),
     * their own trusted-domain list. Patterns are cached per ZUID for an hour.
     */
    private boolean isTrustedDomain(String domain, boolean isZohoDomainCheckNeeded) {
        if (isZohoDomainCheckNeeded && isZohoDomain(domain)) {
            return true;
        }
        if (IAMUtil.getCurrentUser() == null) {
            return false;
        }
        long zuid = IAMUtil.getCurrentUser().getZUID();
        try {
            if (IAMUtil.isValid(IAMUtil.getCurrentUser().getZoid())) {
                //Check for org_domains matching
                Pattern orgTrustedDomainPattern = ORGTRUSTEDDOMAINS.get(zuid);
                if (orgTrustedDomainPattern == null) {
                    List<OrgDomain> domains = IAMProxy._getIAMInstance().getOrgAPI(IAMUtil.getCurrentClientPortal()).getAllOrgDomain(IAMUtil.getCurrentUser().getZOID());
                    if ((domains != null) && (!domains.isEmpty())) {
                        List<String> list = null;
                        for (OrgDomain d : domains) {
                            if (d.isVerified()) {
                                if (list == null) {
                                    list = new ArrayList<String>();
                                }
                                // Dots are escaped and each domain matches itself or any
                                // subdomain, so shop.test becomes .*\.shop\.test|shop\.test. The
                                // joined pattern starts with an empty alternative, which matches
                                // only an empty host.
                                String domainPattern = d.getDomainName().replaceAll("\\.", "\\\\.");
                                domainPattern = ".*\\." + domainPattern + "|" + domainPattern;
                                list.add(domainPattern);
                            }
                        }
                        if ((list != null) && (!list.isEmpty())) {
                            String trustedDomainPatternStr = "";
                            for (String uDomain : list) {
                                trustedDomainPatternStr += "|" + uDomain;
                            }
                            orgTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
                            ORGTRUSTEDDOMAINS.put(zuid, orgTrustedDomainPattern);
                        }
                    }
                }
                if ((orgTrustedDomainPattern != null) && orgTrustedDomainPattern.matcher(domain).matches()) {
                    return true;
                }
            }

        } catch (IAMException e) {
            //should not occur
            LOGGER.log(Level.SEVERE, "Exception occurred while getting org trusted domains. ZUID is {0}, CAUSE is {1}", new Object[]{zuid, e.getMessage()});
        }

        if (IAMUtil.isSessionTrustedDomain(domain)) {
            return true;
        }

        if (AccountsConfiguration.getConfigurationTyped("user.trusted.domain.required", true)) {
            Pattern userTrustedDomainPattern = USERTRUSTEDDOMAINS.get(zuid);
            if(userTrustedDomainPattern == null){
                try{
                    List<String> list = IAMProxy._getIAMInstance().getUserAPI().getTrustedDomains(zuid);
                    if ((list != null) && (!list.isEmpty())) {
                        String trustedDomainPatternStr = "";
                        for (String uDomain : list) {
                            // User trusted domains are joined as regex fragments without escaping.
                            trustedDomainPatternStr += "|" + uDomain;
                        }
                        userTrustedDomainPattern = Pattern.compile(trustedDomainPatternStr);
                        USERTRUSTEDDOMAINS.put(zuid, userTrustedDomainPattern);
                    }
                }catch (IAMException e) {
                    //should not occur
                    LOGGER.log(Level.SEVERE, "Exception occurred while getting user trusted domains. ZUID is {0}, CAUSE is {1}", new Object[]{zuid, e.getMessage()});
                }
            }

            if((userTrustedDomainPattern != null) && userTrustedDomainPattern.matcher(domain).matches()){
                LOGGER.log(Level.INFO,"@@@AuthenticationProviderImpl : isTrustedDomain - validated using user trusted domain list, Zuid : {0} , Domain : {1}",new Object[]{zuid,domain});
                return true;
            }
        }
        return false;
    }

    /**
     * Public form that always runs the common check first.
     */
    public boolean isTrustedDomain(String domain) {
        return isTrustedDomain(domain, true);
    }

    /**
     * Static counterpart of the clearappconfig branch of clearcache. It does not reset the
     * RequestFirewall initialization flag.
     */
    public static void redisMessageClearAppConfig() {
        try {
            IAMProxy._getIAMInstance().refreshAppConfigurations();
        } catch (IAMException ex) {
            LOGGER.log(Level.WARNING, "refresh clear app configuration failed via redis message");
        }
        requestFirewallPatterns = null;
        publicKeyMap = Collections.synchronizedMap(new HashMap<String, String>());
        commonTrustedDomainPattern = null;
        serviceTrustedDomainPattern = null;
        isRequestFirewallPatternsUpdated = false;
    }

    /**
     * Off unless the security cache is enabled in configuration.
     */
    public boolean isSecurityCacheEnabled() {
        return AccountsConfiguration.getConfigurationTyped(AccountsConfiguration.IS_SECURITY_CACHE_ENABLED.getConfigName(), false);
    }

    /**
     * Stores the value under a MemCacheKey built from the key; any cache error is logged with the
     * key and gives false.
     */
    public boolean putInSecurityCache(String key, String value) {
        try {
            getSecurityCacheInstance().put(new MemCacheKey(key), value);
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception when putting to security redis cache :::: " + key);
        }
        return false;
    }

    /**
     * Returns null when the key is absent or the cache call fails.
     */
    public Object getFromSecurityCache(String key) {
        Object value = null;
        try {
            value = getSecurityCacheInstance().get(new MemCacheKey(key));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception when getting to security redis cache");
        }

        return value;
    }

    public boolean clearFromSecurityCache(String key) {
        try {
            getSecurityCacheInstance().remove(new MemCacheKey(key));
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception when clearing security redis cache :::: " + key);
        }
        return false;
    }

    /**
     * The cache name comes from the security cache setting in configuration.
     */
    private IAMCache getSecurityCacheInstance() throws Exception {
        return IAMCacheFactory.getCache((String) AccountsConfiguration.SECURITY_CACHE_NAME.getValue());
    }

    /**
     * Adds the agent's security XML to the common configuration files.
     */
    public List<String> getAuthCommonConfigurationFiles() {
        List<String> iamFiles = new ArrayList<>();
        iamFiles.add("security-iamagent.xml");
        return iamFiles;
    }

    public IAMFilterConfigurations getIAMFilterConfig() {
        return filterConfig;
    }

    public String getIAMAppSystemConfigurationValue(String key) {
        return AccountsConfiguration.getConfigurationValue(key);
    }

    /**
     * Gives anonymous requests an org context when optional auth spaces are enabled, and requires
     * a cs handler in that case. Portal requests use the client handler's zid; others may take
     * ServiceOrg and AppAccount from an identification parameter and must pass the resource-role
     * check.
     */
    private void updateUnAuthCredentials(HttpServletRequest request, HttpServletResponse response, boolean isClientPortalUser, ActionRule rule) {
        if (!IAMProxy._getIAMInstance().isOptionalAuthSpaceEnabled()) {
            return;
        }
        if (csHandler == null) {
            throw new IAMSecurityException("INVALID_CONFIGURATION");
        } else {
            if (isClientPortalUser) {
                if (clientHandler != null) {
                    String zid = clientHandler.getZid(request, null, null);
                    if (zid != null) {
                        ((SecurityRequestWrapper) request).addRemoteUser(zid);
                    }

                    ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(zid));
                }
            } else {
                if (filterConfig.getIsSeviceOrgEnabled()) {
                    setCurrentServiceOrg(request);
                    ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
                    if (currentServiceOrg != null) {
                        ((SecurityRequestWrapper) request).addRemoteUser(String.valueOf(currentServiceOrg.getZSOID()));
                        ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(currentServiceOrg.getZSOID()));
                        LogsThreadLocal.setCurrentOrgId(String.valueOf(currentServiceOrg.getZSOID()));
                    }
                }
                if (filterConfig.getIsAppAccountEnabled()) {
                    setCurrentAppAccount(request);
                    AppAccount appAcc = IAMUtil.getCurrentAppAccount();
                    if (appAcc != null) {
                        ((SecurityRequestWrapper) request).addRemoteUser(String.valueOf(appAcc.getZAAID()));
                        ((SecurityRequestWrapper) request).addOrgUser(String.valueOf(appAcc.getZAAID()));
                        LogsThreadLocal.setCurrentOrgId(String.valueOf(appAcc.getZAAID()));
                    }
                }
                // Marks the thread name with UNAUTH, URI and time before the _###_ marker that
                // cleanup strips.
                String threadStr = "UNAUTH" + request.getRequestURI() + "-" + System.currentTimeMillis() + "_###_" + Thread.currentThread().getName();
                Thread.currentThread().setName(threadStr);
                String resourceRole = securityFilterConfig.getSecurityProvider().getUserRoleForResource(request, response, rule);
                if (!rule.isAuthorized(resourceRole)) {
                    String userPrincipalName = (request.getUserPrincipal() != null) ? request.getUserPrincipal().getName() : null;
                    LOGGER.log(Level.SEVERE, "Unauthorised request. USER \"{0}\" has invoked the request uri \"{1}\" from the IP \"{2}\". The configured rule is :\n{3}", new Object[]{userPrincipalName, request.getRequestURI(), request.getRemoteAddr(), rule.toString()});  //No I18N
                    throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        }
    }

    /**
     * A disabled org raises SORG111 wrapped in an unchecked exception, with the zsoid stored as a
     * request attribute.
     */
    private void setCurrentServiceOrg(HttpServletRequest request) {
        String identificationParam = csHandler.getUnAuthIdentificationParam(request);
        if (identificationParam != null) {
            ServiceOrg currentServiceOrg = csHandler.getInternalServiceOrg(request, identificationParam);
            IAMUtil.setCurrentServiceOrg(currentServiceOrg, null);
        }
        ServiceOrg currentServiceOrg = IAMUtil.getCurrentServiceOrg();
        if (currentServiceOrg != null) {
            if (!currentServiceOrg.isEnabled()) {
                LOGGER.log(Level.WARNING, "UnAuth is not allowed to access inactive ServiceOrg `{0}`", new Object[]{currentServiceOrg.getZSOID()});
                request.setAttribute("com.adventnet.iam.IAMException.SORG111.zsoid", currentServiceOrg.getZSOID());
                throw new RuntimeException(new IAMException(IAMException.IAMErrorCode.SORG111));
            }
        }
    }

    /**
     * Sets only the AppAccount, with no credential or member.
     */
    private void setCurrentAppAccount(HttpServletRequest request) {
        String identificationParam = csHandler.getUnAuthIdentificationParam(request);
        if (identificationParam != null) {
            AppAccount appAcc = csHandler.getInternalAppAccount(request, identificationParam);
            IAMUtil.setThreadCredentials(null, appAcc, null);
        }
    }

    /**
     * An OAuth header rules out webhook handling; any API key in a header scheme or a parameter
     * counts.
     */
    public boolean isValidWebhookRequest(HttpServletRequest request) {
        AuthHeader header = getAuthrizationHeader(request);
        if (this.isOAuthRequest(header)) {
            return false;
        }
        return isWebhookParamPresent(request, header);
    }

    private boolean isWebhookParamPresent(HttpServletRequest request, AuthHeader header) {
        if (header != null && (header.getScheme() == AuthHeader.Scheme.zapikey || header.getScheme() == AuthHeader.Scheme.enczapikey)) {
            return true;
        }
        String apiKey = request.getParameter("zapikey");
        apiKey = (apiKey == null) ? request.getParameter("apiKey") : apiKey;
        // encapiKey counts only when the plain forms are absent, and its value is not decrypted
        // here.
        if (apiKey == null && request.getParameter("encapiKey") != null) {
            apiKey = request.getParameter("encapiKey");
        }
        return IAMUtil.isValid(apiKey);
    }

    private boolean isOAuthRequest(AuthHeader header) {
        return header != null && header.getScheme() == AuthHeader.Scheme.oauthtoken;
    }

    /**
     * Either header having a value triggers parsing by AuthHeaderManager.
     */
    public static AuthHeader getAuthrizationHeader(HttpServletRequest request) {
        if (IAMUtil.isValid(request.getHeader("Authorization")) || IAMUtil.isValid(request.getHeader("Z-Authorization"))) {
            return AuthHeaderManager.initFromAuthorizationHeaderForAPI(request);
        }
        return null;
    }

    public String getIAMSecureCookieName() {
        return null;
    }
    
    /**
     * Only external-JS OAuth clients with a domain list return their trusted JS domains.
     */
    public List<String> getClientOAuthTrustedDomains(){
        if ( (AccountsUtil.getCurrentOAuthToken() != null )
                && (AccountsConstants.OAuthClientCategory.getOAuthClientCategory(AccountsUtil.getCurrentOAuthToken().getClientType()) == AccountsConstants.OAuthClientCategory.EXTERNAL_JS )
                && (AccountsUtil.getCurrentOAuthToken().getTrustedJSDomains() != null ) ){
            return AccountsUtil.getCurrentOAuthToken().getTrustedJSDomains();
        }
        return null;
    }

    /**
     * The cross-org URI from a private IP is processed here and stops the chain.
     */
    public boolean checkForCrossOrgCases(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        boolean isCrossOrgOauth = request.getRequestURI().equals(request.getContextPath() + "/internal/handleCrossOrgOAuth")
                && IAMUtil.isPrivateIP(request.getRemoteAddr());

        if (isCrossOrgOauth) {
            filterConfig.processOrgOAuthRequest(request, response);
            return true;
        }
        return false;
    }

    /**
     * Runs only when the portal id was an app-account id and org features are on. Org type must be
     * set (AA115), and membership must exist (CP107) and be active (CP108).
     */
    private void validateClientPortalMemberRequest(final HttpServletRequest request, final String tokenStr, final IAMUtil.TokenType tokenType, final String clientZaid, final User user) throws IAMException {
        String zaaid = IAMUtil.getCurrentPortalZAAID();
        if (IAMUtil.isValid(zaaid)) {
            int orgType = clientHandler.getOrgType(filterConfig, request);
            if (filterConfig.getIsAppAccountEnabled() || filterConfig.getIsSeviceOrgEnabled()) {
                checkValidMemberInPortal(orgType, zaaid, tokenStr, tokenType, clientZaid, user);
            }
        }
    }

    private void checkValidMemberInPortal(int orgType, String zaaid, String tokenStr, IAMUtil.TokenType tokenType, String clientZaid, User user) throws IAMException {
        if (orgType == -1) {
            throw new IAMException(IAMException.IAMErrorCode.AA115);
        }
        AccountMember member = AuthHeaderManager.getPortalAppAccountMember(tokenStr, tokenType, user.getZuid(), orgType, zaaid, clientZaid);
        if (member == null) {
            throw new IAMException(IAMException.IAMErrorCode.CP107);
        }
        if (!member.isActive()) {
            throw new IAMException(IAMException.IAMErrorCode.CP108);
        }
    }

    /**
     * Resolves and stores the portal ids early and sets the flag that lets authenticate reuse
     * them. Failures only log, leaving the flag unset so authenticate resolves the ids again.
     */
    public void handleClientPortalRequest(HttpServletRequest req, HttpServletResponse response) {
        if (clientHandler != null) {
            try {
                String zaid = clientHandler.getClientPortalZAID(req);
                IAMUtil.setCurrentClientPortal(zaid);
                String newZaid = null;
                if (IAMUtil.isValid(zaid)) {
                    newZaid = IAMProxy._getIAMInstance().getClientPortalAPI("client").getZAIDfromZAAID(zaid);
                    if (newZaid != null) {
                        IAMUtil.setCurrentPortalZAAID(zaid);
                        IAMUtil.setCurrentPortalZAID(newZaid);
                        zaid = newZaid;
                    } else {
                        IAMUtil.setCurrentPortalZAID(zaid);
                    }
                }
                IAMUtil.setIsClientHandlerZAIDCalled(true);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while checking clienthandler zaid", e);
            }
        }
    }
}
