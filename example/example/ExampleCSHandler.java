package example;

import com.adventnet.iam.AppAccount;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.zoho.accounts.CSHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request parameter {@code zaaid} picks one of the user's app accounts, else the default one;
 * {@code userspace=true} works in the user's own space. App accounts seen are remembered, and an
 * unauthenticated request names its org with {@code orgid}: one of the service's own orgs
 * ({@link #INTERNAL_ORGS}) or an app account seen before.
 * Cross-service requests are answered with the caller's ZUID and path. An {@code oauth-sub} rule
 * also needs the scope {@code ExampleService.data}, with the rule's operation.
 */
public class ExampleCSHandler extends CSHandler {

    static final Map<String, AppAccount> APP_ACCOUNTS = new ConcurrentHashMap<String, AppAccount>();
    /** The service's own orgs, as the IAM server's data has them: 5001 enabled, 5002 disabled. */
    static final Map<String, ServiceOrg> INTERNAL_ORGS = Map.of("5001", serviceOrg(5001, true), "5002", serviceOrg(5002, false));

    private static ServiceOrg serviceOrg(long zsoid, boolean enabled) {
        return new ServiceOrg(Map.<String, Object>of("ZSOID", zsoid, "ORG_TYPE", 41, "IS_ENABLED", enabled));
    }

    @Override
    public void handleAppAccount(AppAccount appAccount, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        if (appAccount != null) {
            APP_ACCOUNTS.put(appAccount.getZaaid(), appAccount);
        }
    }

    @Override
    public String getCurrentAppAccount(HttpServletRequest request, AppAccount[] appAccounts, String zuid, String defaultAppAccountID) throws IAMException {
        String wanted = request.getParameter("zaaid");
        if (appAccounts != null) {
            for (AppAccount appAccount : appAccounts) {
                if (appAccount.getZaaid().equals(wanted)) {
                    return wanted;
                }
            }
        }
        return defaultAppAccountID;
    }

    @Override
    public boolean isUserSpace(HttpServletRequest request, String zuid) throws IAMException {
        return "true".equals(request.getParameter("userspace"));
    }

    @Override
    public JSONArray getOAuthSubScope(String zid, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        return new JSONArray().put(new JSONObject().put("scopename", "ExampleService.data"));
    }

    @Override
    public String getUnAuthIdentificationParam(HttpServletRequest request) {
        return request.getParameter("orgid");
    }

    @Override
    public ServiceOrg getInternalServiceOrg(HttpServletRequest request, String identificationParam) {
        return INTERNAL_ORGS.get(identificationParam);
    }

    @Override
    public AppAccount getInternalAppAccount(HttpServletRequest request, String identificationParam) {
        return APP_ACCOUNTS.get(identificationParam);
    }

    @Override
    public void handleCrossServiceRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        User user = IAMUtil.getCurrentUser();
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().println("crossservice=" + request.getRequestURI().substring(request.getContextPath().length()));
        response.getWriter().println("zuid=" + (user != null ? user.getZuid() : null));
    }
}
