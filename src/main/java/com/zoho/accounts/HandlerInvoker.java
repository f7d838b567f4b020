/*
 * Decides whether a request URI is a cross-service call and hands such calls to the service's
 * CSHandler. It answers with an error status when no handler is configured or when security
 * refuses the call. isCrossServiceRequest gets the context path from the request IAMUtil reports
 * as current, so without a current request it matches the prefix against the full URI.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.IAMSecurityException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cross-service requests: request URIs under the prefix of the property {@code cross.service.uri.prefix}
 * (default {@code /cs/}, after the context path) are served by the service's CSHandler.
 */
public class HandlerInvoker {

    private static final Logger LOGGER = Logger.getLogger(HandlerInvoker.class.getName());

    public static boolean isCrossServiceRequest(String uri) {
        if (uri == null) {
            return false;
        }
        HttpServletRequest request = IAMUtil.getCurrentRequest();
        String context = request != null ? request.getContextPath() : "";
        // Strips the context path only when the URI starts with it; for example, context /app and
        // URI /app/cs/x give /cs/x, which matches the default prefix.
        String path = (context != null && uri.startsWith(context)) ? uri.substring(context.length()) : uri;
        return path.startsWith(IAMProxy.getProperty("cross.service.uri.prefix", "/cs/"));
    }

    public static void handleCrossServiceRequst(CSHandler csHandler, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (csHandler == null) {
            LOGGER.log(Level.WARNING, "Cross-service request {0} without a CSHandler", request.getRequestURI());
            // Answers 501 with INVALID_CONFIGURATION and returns, so nothing is called on the null
            // handler.
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "INVALID_CONFIGURATION");
            return;
        }
        csHandler.handleCrossServiceRequest(request, response);
    }

    /** Answers a refused cross-service request with 403 and the error code. */
    public static void handleSecurityException(HttpServletRequest request, HttpServletResponse response, IAMSecurityException ex) throws IOException {
        LOGGER.log(Level.INFO, "Cross-service request {0} refused: {1}", new Object[]{request.getRequestURI(), ex.getErrorCode()});
        response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getErrorCode());
    }
}
