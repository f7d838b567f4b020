// Stand-in for the security-filter framework's URL rule: one rule per URL pattern, read from the host's rules file.
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A URL rule. The rules file holds one rule per line; blank lines and lines starting with '#' are
 * skipped. A rule is whitespace-separated {@code key=value} pairs (lists are comma-separated):
 * <pre>
 * path=&lt;regex, matched against the path within the context&gt;   (required)
 * auth=required|optional|public      (default required)
 * authtype=a,b                       e.g. password, mailclient, apikeyauth, oauth-sub, reauth_3000
 * scopes=...  orgscopes=...          OAuth scopes and org OAuth scopes
 * apiscope=...                       API scope
 * roles=a,b                          roles allowed (none: everyone)
 * member-roles=a,b                   app account member roles allowed
 * api=true  isc=true  system-auth=true
 * operation=...                      OAuth scope operation type
 * runas-id=&lt;param&gt;  runas-type=&lt;param&gt;  request parameters carrying the run-as group
 * csrf=true                          the host checks the CSRF token on non-GET requests
 * csrf-get-disabled=true             no CSRF check for GET with a cookie
 * webhook-get=true                   GET access with an API key allowed
 * throw-error=true                   fail with AUTHENTICATION_FAILED instead of redirecting to login
 * attr.&lt;name&gt;=&lt;value&gt;               custom attribute, e.g. attr.reauth-response=code
 * </pre>
 * CSRF token: the cookie named by the security property {@code csrf.token.name} (default
 * {@code csrftoken}) must equal the request parameter or header of the same name.
 */
public class ActionRule {

    private final String line;
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, Object> customAttributes = new HashMap<String, Object>();
    private final Pattern pathPattern;

    public ActionRule(String line) {
        this.line = line.trim();
        for (String pair : this.line.split("\\s+")) {
            int idx = pair.indexOf('=');
            if (idx <= 0) {
                throw new IllegalArgumentException("Invalid rule entry '" + pair + "' in: " + line);
            }
            String key = pair.substring(0, idx);
            String value = pair.substring(idx + 1);
            if (key.startsWith("attr.")) {
                customAttributes.put(key.substring(5), value);
            } else {
                values.put(key, value);
            }
        }
        if (values.get("path") == null) {
            throw new IllegalArgumentException("Rule without path: " + line);
        }
        pathPattern = Pattern.compile(values.get("path"));
        String auth = getAuth();
        if (!"required".equals(auth) && !"optional".equals(auth) && !"public".equals(auth)) {
            throw new IllegalArgumentException("Invalid auth '" + auth + "' in: " + line);
        }
    }

    boolean matches(String path) {
        return pathPattern.matcher(path).matches();
    }

    private String getAuth() {
        String auth = values.get("auth");
        return auth == null ? "required" : auth;
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    private List<String> list(String key) {
        String value = values.get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return new ArrayList<String>(Arrays.asList(value.split(",")));
    }

    public String getPath() {
        return values.get("path");
    }

    public boolean isPublicURL() {
        return "public".equals(getAuth());
    }

    public boolean isOptionalURL() {
        return "optional".equals(getAuth());
    }

    public boolean isAuthenticationRequired() {
        return "required".equals(getAuth());
    }

    public List<String> getAuthTypeList() {
        return list("authtype");
    }

    public List<String> getOAuthScopeList() {
        return list("scopes");
    }

    public List<String> getOrgOAuthScopeList() {
        return list("orgscopes");
    }

    public String getAPIScope() {
        return values.get("apiscope");
    }

    public boolean isAPI() {
        return flag("api");
    }

    public boolean isISC() {
        return flag("isc");
    }

    public boolean isSystemAuth() {
        return flag("system-auth");
    }

    public boolean isGetAccessForWebhookAllowed() {
        return flag("webhook-get");
    }

    public boolean loginThrowError() {
        return flag("throw-error");
    }

    public String getOperationType() {
        return values.get("operation");
    }

    public String getRunAsGroupIdParam() {
        return values.get("runas-id");
    }

    public String getRunAsGroupTypeParam() {
        return values.get("runas-type");
    }

    public List<String> getAppAccountMemberRoles() {
        return list("member-roles");
    }

    public boolean isCSRFProtected() {
        return flag("csrf");
    }

    public boolean isCSRFCheckDisabledForGetApi() {
        return flag("csrf-get-disabled");
    }

    public Object getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    List<String> getRoles() {
        return list("roles");
    }

    /** True when the rule has no roles, or one of the given roles (separated by ';' or ',') is a rule role. */
    public boolean isAuthorized(String roles) {
        List<String> ruleRoles = getRoles();
        if (ruleRoles == null) {
            return true;
        }
        if (roles == null) {
            return false;
        }
        for (String role : roles.split("[;,]")) {
            if (ruleRoles.contains(role.trim())) {
                return true;
            }
        }
        return false;
    }

    public boolean validateCSRFToken(SecurityRequestWrapper request, HttpServletResponse response) {
        SecurityFilterProperties props = SecurityFilterProperties.current();
        String name = props == null ? "csrftoken" : props.getSecurityProperties().getProperty("csrf.token.name", "csrftoken");
        String cookieValue = null;
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (name.equals(cookie.getName())) {
                    cookieValue = cookie.getValue();
                }
            }
        }
        if (cookieValue == null || cookieValue.isEmpty()) {
            return false;
        }
        String sent = request.getHeader(name);
        if (sent == null) {
            sent = request.getParameter(name);
        }
        return sent != null && MessageDigest.isEqual(cookieValue.getBytes(StandardCharsets.UTF_8), sent.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "ActionRule[" + line + "]";
    }
}
