package com.zoho.zohoone;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.filter.IAMFilterConfigurations;
import com.adventnet.iam.security.ActionRule;
import com.zoho.zohoone.vo.ZohoOneOrg;
import com.zoho.zohoone.vo.ZohoOneUser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the suite's calls to a service, made through the service's own context.
 * <p>
 * Request shape: {@code POST <context>/suite/handler} with the parameters
 * <ul>
 * <li>{@code action}: an {@link Action} name (case does not matter),</li>
 * <li>{@code operation}: an {@link Operation} name,</li>
 * <li>{@code zid}: the account id (optional, -1 when absent),</li>
 * <li>{@code data}: a JSON object as text, read by the processors (keys listed in
 * {@link ZohoOneRequestProcessor}; for {@code WIDGET} it holds {@code widgets}, one object or an
 * array of {@code {"widget_action": ..., "widget_type": ...}}, and {@code params}).</li>
 * </ul>
 * The answer is JSON: {@code {"result": true, "data": <the handler's answer>}} ({@code data} left out
 * when the handler answers null), or {@code {"result": false, "error_code": <ErrorCode name>,
 * "error_message": ..., "custom_error_code": ...}}.
 * <p>
 * Who may call: a signed-in user who is a service admin of the account
 * ({@link ZohoOneHandler#isServiceAdmin}); any signed-in user for widgets and for the calls that
 * name no existing account; anyone, signed in or not, for the (action, operation) pairs that
 * {@link ZohoOneHandler#getUnauthCallActions()} lists. Everyone else gets FORBIDDEN.
 * <p>
 * {@code <context>/suite/zdlibrary} (any method, signed-in users only) is forwarded to the suite's
 * directory handler by {@link ZDLibraryRequestProcessor}.
 */
public class ZohoOneUtil {

    private static final Logger LOGGER = Logger.getLogger(ZohoOneUtil.class.getName());

    static final String HANDLER_PATH = "/suite/handler";
    static final String ZD_LIBRARY_PATH = "/suite/zdlibrary";
    static final String PARAM_ACTION = "action";
    static final String PARAM_OPERATION = "operation";

    private static final ThreadLocal<RequestState> CURRENT = new ThreadLocal<>();

    public enum Module {
        /** Actions answered by the {@link ZohoOneHandler}. */
        HANDLER,
        /** Actions answered by the {@link ZOIntegrationHandler}. */
        INTEGHANDLER
    }

    public enum Action {
        ACCOUNT, APPLICATIONS, LOGO, APPLICATION_PROPERTIES, APPLICATION_SPECIFIC_FIELDS, MEMBERS,
        MEMBER_STATUS, OWNER, PENDING_MEMBER, INVITATION, INVITATION_STATUS, DOMAIN, ACCOUNT_INFO,
        MEMBERS_INFO, SUBSCRIPTION, USED_ACCOUNTS, INTEGRATION_DETAILS, SERVICE_MESSAGE, NOTIFICATION,
        USERS_INFO, SERVICE_DETAILS, BUNDLE_INTEGRATION,
        INTEGRATION(Module.INTEGHANDLER), INTEGRATION_INFO(Module.INTEGHANDLER),
        EXISTING_INTEGRATION_DETAILS(Module.INTEGHANDLER), WIDGET(Module.INTEGHANDLER);

        private final Module module;

        Action() {
            this(Module.HANDLER);
        }

        Action(Module module) {
            this.module = module;
        }

        public Module getModule() {
            return module;
        }

        public boolean isWidget() {
            return this == WIDGET;
        }
    }

    public enum Operation {
        CREATE, READ, UPDATE, DELETE
    }

    private static class RequestState {
        private final ZohoOneHandler zoHandler;
        private ZohoOneOrg org;
        private ZohoOneUser user;

        RequestState(ZohoOneHandler zoHandler) {
            this.zoHandler = zoHandler;
        }
    }

    /**
     * Handles a suite request (see the class comment) and writes its JSON answer. Returns false,
     * writing nothing, when the request is not one, or when the service has no handler.
     */
    public static boolean handleRequest(HttpServletRequest request, HttpServletResponse response, int orgType, ZohoOneHandler zoHandler, String uri, ActionRule rule) throws IOException {
        if (zoHandler == null || uri == null) {
            return false;
        }
        String contextPath = request.getContextPath();
        if (uri.equals(contextPath + ZD_LIBRARY_PATH)) {
            if (IAMUtil.getCurrentUser() == null) {
                writeJSON(response, toErrorJSON(new ZohoOneException(ZohoOneException.ErrorCode.FORBIDDEN)));
            } else {
                ZDLibraryRequestProcessor.processZDLibraryRequest(request, response);
            }
            return true;
        }
        if (!uri.equals(contextPath + HANDLER_PATH)) {
            return false;
        }
        JSONObject answer;
        try {
            answer = process(request, response, orgType, zoHandler, rule);
        } catch (Exception e) {
            answer = toErrorJSON(e);
        } finally {
            CURRENT.remove();
        }
        writeJSON(response, answer);
        return true;
    }

    private static JSONObject process(HttpServletRequest request, HttpServletResponse response, int orgType, ZohoOneHandler zoHandler, ActionRule rule) throws Exception {
        Action action = toEnum(Action.class, request.getParameter(PARAM_ACTION));
        Operation operation = toEnum(Operation.class, request.getParameter(PARAM_OPERATION));
        if (action == null || operation == null) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
        }
        long zid;
        JSONObject data;
        try {
            String zidParam = request.getParameter("zid");
            zid = IAMUtil.isValid(zidParam) ? Long.parseLong(zidParam) : -1;
            String dataParam = request.getParameter("data");
            data = IAMUtil.isValid(dataParam) ? new JSONObject(dataParam) : new JSONObject();
        } catch (NumberFormatException | JSONException e) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA);
        }
        User user = IAMUtil.getCurrentUser();
        boolean isAuthRequired = !isUnauthCall(zoHandler, action, operation);
        if (isAuthRequired && user == null) {
            throw new ZohoOneException(ZohoOneException.ErrorCode.FORBIDDEN);
        }
        RequestState state = new RequestState(zoHandler);
        CURRENT.set(state);
        int serviceOrgType = getServiceOrgType(orgType, zid);
        state.org = new ZohoOneOrg(zid, zoHandler.getBundleID(zid), serviceOrgType);
        state.user = user != null ? new ZohoOneUser(user, zid) : null;

        JSONObject jsonData = new JSONObject().put("data", data);
        Object result;
        try {
            if (action.getModule() == Module.INTEGHANDLER) {
                Class<? extends ZOIntegrationHandler> integHandlerClass = zoHandler.getIntegrationHandlerClass();
                if (integHandlerClass == null) {
                    throw new ZohoOneException(ZohoOneException.ErrorCode.UNSUPPORTED_OPERATION);
                }
                ZOIntegrationHandler zoIntegHandler = integHandlerClass.getDeclaredConstructor().newInstance();
                result = ZOIntegrationRequestProcessor.processZohoOneRequest(zoIntegHandler, zoHandler, request, response, zid, serviceOrgType, rule, action, operation, jsonData, isAuthRequired);
            } else {
                result = ZohoOneRequestProcessor.processZohoOneRequest(zoHandler, request, zid, serviceOrgType, action, operation, data, isAuthRequired);
            }
        } catch (JSONException e) {
            // A required value missing from data, or of the wrong type.
            LOGGER.log(Level.INFO, "Invalid suite request data: {0}", e.getMessage());
            throw new ZohoOneException(ZohoOneException.ErrorCode.INVALID_REQUST_DATA, e.getMessage(), null);
        }
        return ZohoOneRequestProcessor.toResultJSON(result);
    }

    private static boolean isUnauthCall(ZohoOneHandler zoHandler, Action action, Operation operation) throws ZohoOneException {
        Map<Action, List<Operation>> unauthActions = zoHandler.getUnauthCallActions();
        List<Operation> operations = unauthActions != null ? unauthActions.get(action) : null;
        return operations != null && operations.contains(operation);
    }

    /**
     * The org type the filter works with: the service org type when service orgs are enabled,
     * else the app account org type when app accounts are, else -1.
     */
    public static int getOrgType(IAMFilterConfigurations filterConfig) {
        if (filterConfig.getIsSeviceOrgEnabled()) {
            return filterConfig.getSeviceOrgType();
        }
        return filterConfig.getIsAppAccountEnabled() ? IAMFilterConfigurations.getOrgType() : -1;
    }

    /**
     * The org type the current request's handler uses for the account.
     */
    public static int getServiceOrgType(int orgType, long zid) {
        RequestState state = CURRENT.get();
        return state != null ? state.zoHandler.getServiceOrgType(orgType, zid) : orgType;
    }

    /**
     * Whether the signed-in user may make the call: always when {@code isAllowNonAdmin}, else only a
     * service admin of the account. With {@code isBundleRequired} the account must also belong to
     * a bundle. False when no user is signed in.
     */
    public static boolean isUserAllowed(ZohoOneHandler zoHandler, ZohoOneOrg zoOrg, Module module, int orgType, long zid, boolean isAllowNonAdmin, boolean isBundleRequired) throws ZohoOneException {
        User user = IAMUtil.getCurrentUser();
        if (user == null || (isBundleRequired && (zoOrg == null || zoOrg.getBundleID() == -1))) {
            return false;
        }
        boolean allowed = isAllowNonAdmin || zoHandler.isServiceAdmin(zid, user.getZUID());
        if (!allowed) {
            LOGGER.log(Level.INFO, "User {0} is not an admin of account {1} ({2}, org type {3})", new Object[]{user.getZUID(), zid, module, orgType});
        }
        return allowed;
    }

    /**
     * The account of the current suite request, or null outside one.
     */
    public static ZohoOneOrg getOneHandlerRequestBundleOrg() {
        RequestState state = CURRENT.get();
        return state != null ? state.org : null;
    }

    /**
     * The signed-in user of the current suite request, or null.
     */
    public static ZohoOneUser getCurrentZohoOneUser() {
        RequestState state = CURRENT.get();
        return state != null ? state.user : null;
    }

    /**
     * The constant named (in any case), or null.
     */
    static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static JSONObject toErrorJSON(Exception e) {
        JSONObject json = new JSONObject().put("result", false);
        if (e instanceof ZohoOneException) {
            ZohoOneException zex = (ZohoOneException) e;
            json.put("error_code", zex.getErrorCode().name());
            json.putOpt("error_message", zex.getErrorMessage());
            json.putOpt("custom_error_code", zex.getCustomErrorCode());
        } else {
            LOGGER.log(Level.WARNING, "Suite request failed", e);
            json.put("error_code", ZohoOneException.ErrorCode.UNKNOWN_ERROR.name());
        }
        return json;
    }

    private static void writeJSON(HttpServletResponse response, JSONObject json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().print(json.toString());
    }
}
