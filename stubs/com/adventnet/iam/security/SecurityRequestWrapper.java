// Stand-in for the security-filter framework's request wrapper: carries the user and roles the authentication provider adds.
package com.adventnet.iam.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private String remoteUser;
    private final List<String> roles = new ArrayList<String>();

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void addRemoteUser(String user) {
        this.remoteUser = user;
    }

    /** Nothing in this project reads the org user back, so the stand-in keeps nothing. */
    public void addOrgUser(String user) {
    }

    /** Adds the given roles (entries are turned into strings; null entries and a null list are ignored). */
    public void addRoles(List<?> newRoles) {
        if (newRoles == null) {
            return;
        }
        for (Object role : newRoles) {
            if (role != null && !roles.contains(role.toString().trim())) {
                roles.add(role.toString().trim());
            }
        }
    }

    List<String> getRoles() {
        return roles;
    }

    @Override
    public String getRemoteUser() {
        return remoteUser != null ? remoteUser : super.getRemoteUser();
    }

    @Override
    public Principal getUserPrincipal() {
        if (remoteUser == null) {
            return super.getUserPrincipal();
        }
        final String name = remoteUser;
        return () -> name;
    }

    @Override
    public boolean isUserInRole(String role) {
        return roles.contains(role) || super.isUserInRole(role);
    }
}
