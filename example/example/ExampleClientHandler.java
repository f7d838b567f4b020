/*
 * Maps request paths to client portals and sends portal sign-in and sign-out to the IAM client
 * server as redirects. getClientPortalZAID reads the portal id from the first path segment after
 * /portal/, leaving out the temporary-token URI. getAuthTokenUser checks a portal token through
 * the IAM proxy's auth API. handleClientUser then records which portal each user came through.
 */
package example;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.zoho.accounts.ClientHandler;
import com.zoho.accounts.TokenPairManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Client portals live under {@code <context>/portal/<portal id>/}; the IAM server's portal sign-in
 * ({@code portal=<zaid>}) comes back to {@code <context>/oauthorize} with that portal, and
 * {@code <context>/portal/oauthorize} is the portal's temporary-token URI. Portal users seen are remembered
 * ({@link #PORTAL_USERS}: ZUID to portal). The portals' org type is the security property {@code example.portal.org.type} (-1 when not set).
 */
public class ExampleClientHandler extends ClientHandler {

    private static final Logger LOGGER = Logger.getLogger(ExampleClientHandler.class.getName());
    private static final String PORTAL_PREFIX = "/portal/";
    /**
     * Static and concurrent, so it is shared by every instance and request thread; a user seen
     * through a second portal overwrites the first entry.
     */
    static final Map<String, String> PORTAL_USERS = new ConcurrentHashMap<String, String>();

    /**
     * Path relative to the context, e.g. URI /app/portal/42/home with context /app gives
     * /portal/42/home.
     */
    private static String path(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    @Override
    public String getClientPortalZAID(HttpServletRequest request) throws IAMException {
        String path = path(request);
        // The temporary-token check is needed because /portal/oauthorize also starts with the
        // prefix and would otherwise yield the portal id "oauthorize".
        if (!path.startsWith(PORTAL_PREFIX) || isTemporaryTokenUri(request)) {
            return null;
        }
        // The prefix is 8 characters: /portal/42/home gives end 10 and id "42"; /portal/42 has no
        // further slash (end -1) and also gives "42".
        int end = path.indexOf('/', PORTAL_PREFIX.length());
        String zaid = end == -1 ? path.substring(PORTAL_PREFIX.length()) : path.substring(PORTAL_PREFIX.length(), end);
        // An empty segment counts as no portal, e.g. /portal/ or /portal//x, where the substring
        // from 8 to 8 is empty.
        return zaid.isEmpty() ? null : zaid;
    }

    @Override
    public boolean isTemporaryTokenUri(HttpServletRequest request) {
        return path(request).equals(PORTAL_PREFIX + "oauthorize");
    }

    @Override
    public void handleClientLogout(HttpServletRequest request, HttpServletResponse response, String zaid) throws IOException {
        // Drops the cookie whose name TokenPairManager derives from this portal id before leaving
        // the service.
        IAMUtil.removeCookie(TokenPairManager.getCookieName(zaid), null, response);
        // Logout returns to the request URL without its query string, while login below keeps the
        // query so sign-in lands back on the same page with its parameters.
        String serviceUrl = request.getRequestURL().toString();
        response.sendRedirect(IAMProxy.getClientServerURL() + "/logout?servicename=" + encode(IAMProxy.getServiceName()) + "&portal=" + encode(zaid) + "&serviceurl=" + encode(serviceUrl));
    }

    @Override
    public void handleClientLogin(HttpServletRequest request, HttpServletResponse response, String zaid) throws IOException {
        String serviceUrl = request.getRequestURL() + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        response.sendRedirect(IAMProxy.getClientServerURL() + "/signin?servicename=" + encode(IAMProxy.getServiceName()) + "&portal=" + encode(zaid) + "&serviceurl=" + encode(serviceUrl));
    }

    @Override
    public User getAuthTokenUser(String zaid, String authtoken, String serviceName, String scope, HttpServletRequest request) throws IAMException {
        try {
            // Any IAMException is logged at INFO with its error code and turned into null, so the
            // caller sees no user rather than an exception.
            return IAMProxy._getIAMInstance().getAuthAPI(zaid).validateISCTicket(authtoken, -1, serviceName, scope, false, request.getRemoteAddr());
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "Portal {0} authtoken refused: {1}", new Object[]{zaid, e.getErrorCode()});
            return null;
        }
    }

    @Override
    public String getZid(HttpServletRequest request, Org org, User user) {
        // With no user, the zid falls back to the current portal's ZAID.
        return user != null ? user.getZuid() : IAMUtil.getCurrentPortalZAID();
    }

    @Override
    public void handleClientUser(Org org, User user, HttpServletRequest request) throws IAMException {
        // String.valueOf stores a missing portal id as the text "null", because ConcurrentHashMap
        // rejects null values.
        PORTAL_USERS.put(user.getZuid(), String.valueOf(IAMUtil.getCurrentPortalZAID()));
    }

    @Override
    public int getOrgType(IAMFilterConfigurations filterConfig, HttpServletRequest request) throws IAMException {
        // properties is inherited from ClientHandler; a value that is not an integer makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(properties.getProperty("example.portal.org.type", "-1"));
    }

    private static String encode(String value) {
        // String.valueOf turns null into "null" instead of failing; the result is form-encoded in
        // UTF-8, so a space becomes "+".
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
