/*
 * Guards requests with a time-limited re-authentication step, as a servlet filter. Requests to the
 * context's /reauth/authorize path are fully handled here: a temporary token from the query is
 * exchanged for a re-auth cookie, then the client is redirected or the window closed. For other
 * requests, a URL rule found in the "urlrule" request attribute may carry a "reauth" auth type. If
 * the current ticket is older than the allowed window, a fresh re-auth cookie must be present, or
 * the user is sent to relogin or given an error. Everything else goes on down the chain.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMCookie;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto.Account.User.AuthToken;
import com.zoho.accounts.AccountsUtil;
import com.zoho.resource.Transferer.Method;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountsAgentFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(AccountsAgentFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = request.getRequestURI();
        // Exact match on context path plus suffix, so a trailing slash or extra segment falls
        // through to the rule check below.
        if (uri.equals(request.getContextPath() + "/reauth/authorize")) {

            try {
                String serviceUrl = request.getParameter("serviceurl");
                String authToken = request.getParameter("reauthtoken");
                // A service URL is only accepted when its domain equals this server's name; a
                // missing or blank one skips this check.
                if (IAMUtil.isValid(serviceUrl) && !request.getServerName().equals(IAMUtil.getDomain(serviceUrl))) {
                    throw new SecurityException("Invalid redirect URL");
                }

                String token = IAMProxy._getIAMInstance().getAuthAPI().validateReAuthTempToken(authToken, serviceUrl);
                if (IAMUtil.isValid(token)) {
                    // The cookie is only issued when the temp token validates to a non-blank
                    // value; otherwise nothing is written and the response is left empty.
                    IAMCookie cookie = new IAMCookie(AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString(), token);
                    cookie.setDomain(IAMUtil.getDomain(serviceUrl));
                    cookie.setMaxAge(AccountsConfiguration.PASSWORD_COOKIE_TOKEN_VALIDITY.toIntValue());
                    cookie.setSecure(true);
                    cookie.setHttpOnly(true);
                    cookie.setSameSiteCookie(IAMCookie.SameSiteCookie.LAX);
                    cookie.setCookiePriority(IAMCookie.CookiePriority.MEDIUM);
                    IAMUtil.addCookie(response, cookie);
                    // post=true means the page was opened as a popup, so it closes itself instead
                    // of redirecting.
                    if ("true".equals(request.getParameter("post"))) {
                        response.setContentType("text/html");
                        response.getWriter().append("<html><script>");
                        response.getWriter().append("window.close();");
                        response.getWriter().append("</script></html>");
                    } else {
                        response.sendRedirect(serviceUrl);
                    }
                }
            } catch (Exception e) {
                // Any failure, including the redirect check above, is only logged, so the client
                // gets no cookie and no explicit error.
                LOGGER.log(Level.WARNING, "Exception while handling temp password token", e);
            }

            // This path never reaches the filter chain, whatever the outcome.
            return;
        }

        // Without a rule the request skips the re-auth logic entirely and goes straight to the
        // chain.
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        if (rule != null) {

            boolean isReAuthEnabled = false;
            List<String> authtypelist = rule.getAuthTypeList();
            String authType = null;
            if (authtypelist != null) {
                for (String authtype : authtypelist) {
                    // The first entry that is "reauth" or starts with "reauth_" wins; later
                    // matches are ignored.
                    if (authtype.equals("reauth") || authtype.startsWith("reauth_")) {
                        isReAuthEnabled = true;
                        authType = authtype;
                        break;
                    }
                }
            }

            if (isReAuthEnabled) {
                try {
                    User user = IAMUtil.getCurrentUser();
                    if (user == null) {
                        throw new IAMException(IAMErrorCode.Z115);
                    }
                    // Client portal users are let through without any age or cookie check.
                    if (user.isClientPortalUser()) {
                        //Client Portal User. Allowing clientportal user's
                    } else {
                        //If the ticket is older than the allowed validity, a valid reauth token cookie is required
                        String[] authTypeParts = authType.split("_"); //reauth_3000
                        // Example: "reauth_3000" splits into two parts, giving 3000 seconds; plain
                        // "reauth" gives one part, so time stays -1 and the configured validity is
                        // used.
                        long time = -1;
                        if (authTypeParts.length == 2) {
                            time = IAMUtil.getLong(authTypeParts[1]);
                        }
                        time = time == -1 ? AccountsConfiguration.PASSWORD_TOKEN_VALIDITY.toIntValue() : time;

                        Ticket ticket = null;
                        if (IAMUtil.getCurrentUser() instanceof Ticket) {
                            ticket = (Ticket) IAMUtil.getCurrentUser();
                        }

                        // With no Ticket, createdTime is -1, so the elapsed time is always huge
                        // and a re-auth cookie is always required.
                        long createdTime = ticket != null ? ticket.getCreatedTime() : -1;
                        // Times are in milliseconds and the window is in seconds; for 3000 seconds
                        // a ticket older than 3,000,000 ms needs the cookie.
                        if ((System.currentTimeMillis() - createdTime) > (time * 1000L)) {

                            String authToken = IAMUtil.getCookie(request, AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString());
                            AuthToken at = null;
                            if (IAMUtil.isValid(authToken)) {
                                at = IAMProxy._getIAMInstance().getAuthAPI().validateReAuthToken(authToken);
                            }

                            if (at != null) {
                                // The re-auth token itself must also be no older than the same
                                // window, measured from its own creation time.
                                boolean isValid = (System.currentTimeMillis() - at.getCreatedTime()) <= (time * 1000L);
                                if (!isValid) {
                                    LOGGER.log(Level.FINE, "@@@@@Temp token gets invalidated or doesn''t have authtoken details. " +
                                                    "tokenid :: {0}, IsDetailsExists :: {1}, isValidTicket :: {2}",
                                            new Object[]{at.getTokenId(), at.hasAuthTokenDetails(), isValid});
                                    at = null;
                                }

                            }
                            if (at == null && IAMUtil.isValid(authToken)) {
                                // A cookie that was present but did not validate, or has expired,
                                // is removed so it is not retried.
                                IAMUtil.removeCookie(request, response, AccountsConfiguration.REAUTH_COOKIE_NAME.getValue().toString());
                            }

                            if (at == null) {
                                Object configuredType = rule.getCustomAttribute("reauth-response");
                                // The return URL built below keeps only the URL and query string,
                                // so non-GET requests, and rules that ask for a "code" response,
                                // get error Z223 instead of a redirect.
                                if("code".equals(configuredType) || !Method.GET.name().equalsIgnoreCase(request.getMethod())) {
                                    throw new IAMException(IAMErrorCode.Z223);
                                }
                                String url = request.getRequestURL().toString();
                                String queryString = request.getQueryString();
                                url = queryString != null ? url + "?" + queryString : url;

                                // The setting defaults to "false", so the older relogin path is
                                // used unless it is set.
                                if ("true".equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.newsignin", "false"))) {
                                    response.sendRedirect(IAMProxy.getIAMServerURL() + "/signin/v1/relogin?serviceurl=" + AccountsUtil.encode(url));
                                } else {
                                    response.sendRedirect(IAMProxy.getIAMServerURL() + "/account/relogin?serviceurl=" + AccountsUtil.encode(url));
                                }
                                // Returning here stops the chain; the original request resumes
                                // only after relogin.
                                return;
                            }
                        }

                    }
                } catch (IAMException e) {
                    // IAM errors, such as Z115 for no user and Z223 above, are rethrown with their
                    // own code as a security exception.
                    throw new IAMSecurityException(e.getErrorCodeObj().getErrorCode());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in ReAuth Flow ", e);
                    // Any other failure is logged and reported as Z101 with the URI, remote
                    // address and Referer.
                    throw new IAMSecurityException(IAMErrorCode.Z101.getErrorCode(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
            }
        }
        filterChain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
