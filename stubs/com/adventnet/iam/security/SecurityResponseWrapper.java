// Stand-in for the security-filter framework's response wrapper: records that an API call was authenticated with a cookie after a CSRF check.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityResponseWrapper extends HttpServletResponseWrapper {

    private boolean apiAuthenticatedViaCookie;

    public SecurityResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public void setApiAuthenticatedViaCookie() {
        this.apiAuthenticatedViaCookie = true;
    }

    public boolean isApiAuthenticatedViaCookie() {
        return apiAuthenticatedViaCookie;
    }
}
