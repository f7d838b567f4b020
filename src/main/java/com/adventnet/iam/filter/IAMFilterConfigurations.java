package com.adventnet.iam.filter;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthServiceHandler;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.Service;
import com.adventnet.iam.TicketManager;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.TokenPairManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider's per-service settings (service, pages, handlers, org types) and the agent's own URLs:
 * sign-in redirect, cookie removal, and the IAM server's internal calls.
 * <p>
 * Internal requests (parameters):
 * <ul>
 * <li>control message ({@code <ctx>/internal/iamcontrolurl}): {@code action=clearticket} with {@code ticket}
 * and/or {@code zuid} drops cached tickets; {@code action=clearpassword} with {@code zuid} drops cached
 * passwords; {@code action=clearuser} with {@code zuid} does both. Answer {@code SUCCESS}.</li>
 * <li>OAuth claims ({@code <ctx>/internal/oauth}): {@code type=accesstoken|idtoken|context} with {@code zuid},
 * {@code client_id}, {@code launch}; answer the OAuthServiceHandler's JSON object ({@code {}} for none).</li>
 * <li>cross-org OAuth ({@code <ctx>/internal/handleCrossOrgOAuth}): {@code action=getorgs} with {@code zuid}
 * and {@code orgs} (a JSON array) answers the handler's available orgs; {@code action=tokenstatus} with
 * {@code handshakeid}, {@code isactivated}, {@code orgid} answers {@code SUCCESS}.</li>
 * </ul>
 */
public class IAMFilterConfigurations {

    private static final Logger LOGGER = Logger.getLogger(IAMFilterConfigurations.class.getName());

    private static int appAccountOrgType = -1;

    private Service service;
    private String serviceName;
    private String loginPage = "";
    private String logoutPage;
    private boolean isZuid;
    private boolean redirectToIAMLogin = true;
    private int serviceOrgType = -1;
    private boolean singleServiceOrg;
    private IAMHandler iamHandler;
    private OAuthServiceHandler oauthHandler;

    /** The settings come through the setters and loadConfiguration; nothing is read from the filter config. */
    public void init(FilterConfig filterConfig) {
    }

    /**
     * Loads the service from the IAM server; SU101 when the server does not know it. The service's data
     * may hold SERVICE_ORG_TYPE and APP_ACCOUNT_ORG_TYPE (org type numbers; absent: none) and
     * IS_SINGLE_SERVICE_ORG (true: a user belongs to one service org only).
     */
    public void loadConfiguration() throws IAMException {
        Service s;
        try {
            s = IAMProxy._getIAMInstance().getServiceAPI().getService(serviceName);
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof IAMException) {
                throw (IAMException) e.getCause();
            }
            throw e;
        }
        if (s == null) {
            throw new IAMException(IAMException.IAMErrorCode.SU101, serviceName);
        }
        Map<String, Object> data = s.getData();
        serviceOrgType = AccountsUtil.getInt(data.get("SERVICE_ORG_TYPE"));
        appAccountOrgType = AccountsUtil.getInt(data.get("APP_ACCOUNT_ORG_TYPE"));
        singleServiceOrg = Boolean.parseBoolean(String.valueOf(data.get("IS_SINGLE_SERVICE_ORG")));
        service = s;
    }

    /** The service, null until loaded. */
    public Service getService() {
        return service;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /** Redirects to the service's login page (when {@code use.iam.login=false} names one) or the IAM sign-in page. */
    public void handleLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String serviceUrl = request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        if (!redirectToIAMLogin && IAMUtil.isValid(loginPage)) {
            response.sendRedirect(loginPage + "?serviceurl=" + encode(serviceUrl));
        } else {
            response.sendRedirect(IAMProxy.getIAMServerURL() + "/signin?servicename=" + encode(serviceName) + "&serviceurl=" + encode(serviceUrl));
        }
    }

    public String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public void removeCookie(HttpServletRequest request, HttpServletResponse response) {
        removeCookie(request, response, true, null);
    }

    public void removeCookie(HttpServletRequest request, HttpServletResponse response, boolean isDomainCookie) {
        removeCookie(request, response, isDomainCookie, null);
    }

    /** Removes the token-pair cookie (the portal's when clientZaid is given): host-only, and with its domain when isDomainCookie. */
    public void removeCookie(HttpServletRequest request, HttpServletResponse response, boolean isDomainCookie, String clientZaid) {
        String name = TokenPairManager.getCookieName(clientZaid);
        IAMUtil.removeCookie(name, null, response);
        if (isDomainCookie) {
            String domain = request.getServerName();
            if (IAMProxy._getIAMInstance().isWildcardCookieDomain(domain)) {
                domain = IAMUtil.getWildCardDomain(domain);
            }
            IAMUtil.removeCookie(name, domain, response);
        }
    }

    public void processControlMessage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String action = request.getParameter("action");
        String zuid = request.getParameter("zuid");
        String ticket = request.getParameter("ticket");
        LOGGER.log(Level.INFO, "Control message {0} for zuid {1}", new Object[]{action, zuid});
        try {
            if ("clearticket".equals(action) && (IAMUtil.isValid(ticket) || IAMUtil.isValid(zuid))) {
                if (IAMUtil.isValid(ticket)) {
                    TicketManager.clearCache(ticket);
                }
                if (IAMUtil.isValid(zuid)) {
                    TicketManager.deleteTickets(IAMUtil.getLong(zuid));
                }
            } else if (("clearpassword".equals(action) || "clearuser".equals(action)) && IAMUtil.isValid(zuid)) {
                if ("clearuser".equals(action)) {
                    TicketManager.deleteTickets(IAMUtil.getLong(zuid));
                }
                PasswordManager.clearCache(zuid);
                PasswordManager.clearUserTicket(zuid);
                PasswordManager.clearEmailCache(zuid);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID_CONTROL_MESSAGE");
                return;
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Control message " + action + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode());
            return;
        }
        response.getWriter().write("SUCCESS");
    }

    public void processOAuthTokenClaims(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (oauthHandler == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = request.getParameter("type");
        String zuid = request.getParameter("zuid");
        String clientId = request.getParameter("client_id");
        String launch = request.getParameter("launch");
        JSONObject claims;
        try {
            if ("accesstoken".equals(type)) {
                claims = oauthHandler.getExtraClaimsForAccessToken(launch, clientId, zuid);
            } else if ("idtoken".equals(type)) {
                claims = oauthHandler.getExtraClaimsForIDToken(zuid);
            } else if ("context".equals(type)) {
                claims = oauthHandler.getApplicationBasedContext(zuid, clientId, launch);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID_CLAIM_TYPE");
                return;
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "OAuth claims " + type + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode());
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write((claims != null ? claims : new JSONObject()).toString());
    }

    public void processOrgOAuthRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (oauthHandler == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String action = request.getParameter("action");
        try {
            if ("getorgs".equals(action)) {
                String orgs = request.getParameter("orgs");
                JSONArray available = oauthHandler.getAvailableOrgs(serviceName, request.getParameter("zuid"), new JSONArray(orgs != null ? orgs : "[]"));
                response.setContentType("application/json");
                response.getWriter().write((available != null ? available : new JSONArray()).toString());
            } else if ("tokenstatus".equals(action)) {
                oauthHandler.handleTokenStatus(request.getParameter("handshakeid"), Boolean.parseBoolean(request.getParameter("isactivated")), request.getParameter("orgid"));
                response.getWriter().write("SUCCESS");
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "INVALID_ACTION");
            }
        } catch (IAMException e) {
            LOGGER.log(Level.WARNING, "Cross-org OAuth request " + action + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getErrorCode());
        }
    }

    /** The agent serves no IAM action URL beyond those the provider handles itself, so this never handles a request. */
    public boolean handleIAMActionRequest(HttpServletRequest request, HttpServletResponse response, String uri) {
        return false;
    }

    public String getLoginPage() {
        return loginPage;
    }

    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage != null ? loginPage : "";
    }

    public String getLogoutPage() {
        return logoutPage;
    }

    public void setLogoutPage(String logoutPage) {
        this.logoutPage = logoutPage;
    }

    /** True when the principal is the ZUID, false for the login name. */
    public boolean isZuid() {
        return isZuid;
    }

    public void setisZuid(boolean isZuid) {
        this.isZuid = isZuid;
    }

    /** Nothing in the agent reads this back, so it keeps nothing. */
    public void setIECacheDisabled(boolean ieCacheDisabled) {
    }

    public void setRedirectToIAMLogin(boolean redirectToIAMLogin) {
        this.redirectToIAMLogin = redirectToIAMLogin;
    }

    /** The service's org type for service orgs, -1 when it has none. */
    public int getSeviceOrgType() {
        return serviceOrgType;
    }

    public boolean getIsSeviceOrgEnabled() {
        return serviceOrgType != -1;
    }

    public boolean getIsSingleSeviceOrg() {
        return singleServiceOrg;
    }

    /** The service's org type for app accounts, -1 when it has none. */
    public static int getOrgType() {
        return appAccountOrgType;
    }

    public boolean getIsAppAccountEnabled() {
        return appAccountOrgType != -1;
    }

    /** The configured IAMHandler, or null. */
    public IAMHandler getIAMHandler() {
        return iamHandler;
    }

    public void setIAMHandler(IAMHandler iamHandler) {
        this.iamHandler = iamHandler;
    }

    public void setOAuthHandler(OAuthServiceHandler oauthHandler) {
        this.oauthHandler = oauthHandler;
    }
}
