// Stand-in for the security-filter framework's servlet filter: the host that runs the authentication provider for each request.
package com.adventnet.iam.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.iam.IAMException;
import com.zoho.resource.util.ThreadLocalObjects;

/**
 * Init parameter {@code security-properties}: a file path or classpath resource holding the security
 * properties. It reads {@code authentication.provider} (class with a public no-arg constructor) and
 * {@code security.rules.file} (file path, relative to the properties file, or classpath resource; syntax in
 * {@link ActionRule}). For each request the first rule whose path matches the path within the context
 * applies; no rule means 404. Order: request firewall, CSRF check for {@code csrf=true} rules on non-GET
 * requests, then the provider's {@code authenticate}. A security error becomes 401 (ticket, token and
 * authentication failures) or 403 with the body {@code code=<code>}; an IAM error that the provider wraps in a
 * RuntimeException (the org context: ODM02, SORG111, ...), or in a ServletException (the portal membership: CP107,
 * CP108), becomes 403 naming its code.
 */
public class SecurityFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
    private static final List<String> AUTH_FAILURE_CODES = List.of("INVALID_TICKET", "AUTHENTICATION_FAILED", "INVALID_OAUTHTOKEN", "INVALID_ISCTICKET", "INVALID_ISCZUID");

    private final List<ActionRule> rules = new ArrayList<ActionRule>();
    private SecurityFilterProperties properties;
    private Object provider;
    private Method authenticate;
    private Method cleanup;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String location = filterConfig.getInitParameter("security-properties");
        if (location == null) {
            throw new ServletException("Init parameter security-properties is missing");
        }
        try {
            Properties props = new Properties();
            try (InputStream in = open(location, null)) {
                props.load(in);
            }
            String rulesLocation = props.getProperty("security.rules.file");
            if (rulesLocation == null) {
                throw new ServletException("security.rules.file is not set in " + location);
            }
            try (InputStream in = open(rulesLocation, new File(location).getAbsoluteFile().getParentFile())) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                        rules.add(new ActionRule(line));
                    }
                }
            }
            properties = new SecurityFilterProperties(props);
            String providerClass = props.getProperty("authentication.provider");
            if (providerClass == null) {
                throw new ServletException("authentication.provider is not set in " + location);
            }
            provider = Class.forName(providerClass, true, Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
            Class<?> type = provider.getClass();
            authenticate = type.getMethod("authenticate", HttpServletRequest.class, HttpServletResponse.class);
            cleanup = type.getMethod("cleanupIAMCredentials", HttpServletRequest.class);
            invoke(type.getMethod("init", SecurityFilterProperties.class), properties);
            invoke(type.getMethod("init", FilterConfig.class), filterConfig);
        } catch (ServletException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServletException("Unable to initialise the security filter from " + location, ex);
        }
    }

    private static InputStream open(String location, File baseDir) throws IOException {
        File file = new File(location);
        if (!file.isAbsolute() && baseDir != null && new File(baseDir, location).isFile()) {
            file = new File(baseDir, location);
        }
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location.startsWith("/") ? location.substring(1) : location);
        if (in == null) {
            throw new IOException("Not found as file or classpath resource: " + location);
        }
        return in;
    }

    private Object invoke(Method method, Object... args) throws ServletException, IOException {
        try {
            return method.invoke(provider, args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof ServletException) {
                throw (ServletException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ServletException(cause);
        } catch (IllegalAccessException ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String path = request.getRequestURI().substring(request.getContextPath().length());
        ActionRule rule = null;
        for (ActionRule r : rules) {
            if (r.matches(path)) {
                rule = r;
                break;
            }
        }
        if (rule == null) {
            LOGGER.log(Level.FINE, "No rule for {0}", path);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        SecurityRequestWrapper wrappedRequest = new SecurityRequestWrapper(request);
        SecurityResponseWrapper wrappedResponse = new SecurityResponseWrapper(response);
        wrappedRequest.setAttribute("urlrule", rule);
        try {
            RequestFirewall.check(wrappedRequest, provider);
            if (rule.isCSRFProtected() && !"GET".equalsIgnoreCase(request.getMethod()) && !"HEAD".equalsIgnoreCase(request.getMethod())
                    && !rule.validateCSRFToken(wrappedRequest, wrappedResponse)) {
                throw new IAMSecurityException("INVALID_CSRF_TOKEN", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
            }
            if (Boolean.TRUE.equals(invoke(authenticate, wrappedRequest, wrappedResponse))) {
                chain.doFilter(wrappedRequest, wrappedResponse);
            }
        } catch (IAMSecurityException ex) {
            LOGGER.log(Level.INFO, "Request {0} refused: {1}", new Object[]{request.getRequestURI(), ex.getErrorCode()});
            if (!response.isCommitted()) {
                response.resetBuffer();
                response.setStatus(AUTH_FAILURE_CODES.contains(ex.getErrorCode()) ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write("code=" + ex.getErrorCode());
            }
        } catch (RuntimeException | ServletException ex) {
            Throwable cause = ex.getCause();
            while (cause != null && !(cause instanceof IAMException)) {
                cause = cause.getCause();
            }
            if (cause == null || response.isCommitted()) {
                throw ex;
            }
            String code = ((IAMException) cause).getErrorCode();
            LOGGER.log(Level.INFO, "Request {0} refused: {1}", new Object[]{request.getRequestURI(), code});
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write("code=" + code);
        } finally {
            try {
                invoke(cleanup, wrappedRequest);
            } finally {
                ThreadLocalObjects.clear();
            }
        }
    }

    @Override
    public void destroy() {
    }
}
