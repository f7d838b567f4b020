// Stand-in for the security-filter framework's response wrapper.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SecurityResponseWrapper extends HttpServletResponseWrapper {

    public SecurityResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /** Nothing in this project reads the mark back, so the stand-in keeps nothing. */
    public void setApiAuthenticatedViaCookie() {
    }
}
