// Stand-in for the security-filter framework's security provider: the authorization step after authentication.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityProvider {

    private final String resourceRoleAttribute;

    SecurityProvider(String resourceRoleAttribute) {
        this.resourceRoleAttribute = resourceRoleAttribute;
    }

    public boolean isAuthenticationRequired(HttpServletRequest request, ActionRule rule) {
        return rule.isAuthenticationRequired();
    }

    /** Throws UNAUTHORISED when the rule names roles and neither the request's roles nor the resource role match. */
    public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
        if (rule.getRoles() == null) {
            return;
        }
        if (request instanceof SecurityRequestWrapper) {
            for (String role : ((SecurityRequestWrapper) request).getRoles()) {
                if (rule.isAuthorized(role)) {
                    return;
                }
            }
        }
        String resourceRole = getUserRoleForResource(request, response, rule);
        if (resourceRole != null && rule.isAuthorized(resourceRole)) {
            return;
        }
        throw new IAMSecurityException("UNAUTHORISED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
    }

    /** The role the application set in the request attribute named by {@code security.resource.role.attribute}, or null. */
    public String getUserRoleForResource(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
        if (resourceRoleAttribute == null) {
            return null;
        }
        Object role = request.getAttribute(resourceRoleAttribute);
        return role == null ? null : role.toString();
    }
}
