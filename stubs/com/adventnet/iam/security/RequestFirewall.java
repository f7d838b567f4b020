// Stand-in for the security-filter framework's request firewall: refuses requests whose URI, parameters or headers match blacklist patterns.
package com.adventnet.iam.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The patterns come from the authentication provider's {@code getRequestComponentBlackListPatterns()}
 * (names as in {@link #REQUEST_FIREWALL_PATTERN_NAMES_LIST}), loaded on first use and again after
 * {@link #resetReqFirewallPatternInitializationFlag()}.
 */
public class RequestFirewall {

    private static final Logger LOGGER = Logger.getLogger(RequestFirewall.class.getName());

    public static final List<String> REQUEST_FIREWALL_PATTERN_NAMES_LIST = Collections.unmodifiableList(Arrays.asList(
            "request.firewall.uri.pattern", "request.firewall.param.pattern", "request.firewall.header.pattern"));

    private static volatile boolean initialized = false;
    private static volatile Map<String, Pattern> patterns = new HashMap<String, Pattern>();

    public static void resetReqFirewallPatternInitializationFlag() {
        initialized = false;
    }

    @SuppressWarnings("unchecked")
    private static void initPatterns(Object provider) {
        Map<String, Pattern> loaded = new HashMap<String, Pattern>();
        try {
            Map<String, String> configured = (Map<String, String>) provider.getClass().getMethod("getRequestComponentBlackListPatterns").invoke(provider);
            if (configured != null) {
                for (String name : REQUEST_FIREWALL_PATTERN_NAMES_LIST) {
                    if (configured.get(name) != null) {
                        loaded.put(name, Pattern.compile(configured.get(name)));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to load the request firewall patterns", ex);
        }
        patterns = loaded;
        initialized = true;
    }

    private static boolean matches(String name, String value) {
        Pattern p = patterns.get(name);
        return p != null && value != null && p.matcher(value).find();
    }

    /** Throws REQUEST_BLOCKED when the URI, a parameter value or a header value matches its pattern. */
    static void check(HttpServletRequest request, Object provider) {
        if (!initialized) {
            initPatterns(provider);
        }
        boolean blocked = matches("request.firewall.uri.pattern", request.getRequestURI());
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            for (String value : param.getValue()) {
                blocked |= matches("request.firewall.param.pattern", value);
            }
        }
        for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements(); ) {
            for (Enumeration<String> values = request.getHeaders(names.nextElement()); values.hasMoreElements(); ) {
                blocked |= matches("request.firewall.header.pattern", values.nextElement());
            }
        }
        if (blocked) {
            throw new IAMSecurityException("REQUEST_BLOCKED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }
}
