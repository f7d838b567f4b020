package com.zoho.accounts;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The service's handler for eDiscovery requests ({@code /ediscovery/...}), named by
 * the provider's eDiscovery handler property. One instance per agent.
 */
public abstract class EDiscoveryRequestHandler {

    private static EDiscoveryRequestHandler instance;

    public static void init(String handlerClassName) throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        instance = (EDiscoveryRequestHandler) loader.loadClass(handlerClassName).getDeclaredConstructor().newInstance();
    }

    /** The configured handler, or null. */
    public static EDiscoveryRequestHandler getInstance() {
        return instance;
    }

    /** The request URIs this handler serves. */
    public abstract Pattern getURIPattern();

    /** Checks (and may answer) the request; the result is the result of authentication. */
    public abstract boolean validateRequest(HttpServletRequest request) throws ServletException, IOException;
}
