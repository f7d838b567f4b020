// Stand-in for the security-filter framework's DoS control: a per-IP request count per minute against a limit.
package com.adventnet.iam.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Limit: security property {@code dos.max.requests.per.minute}; unset means no limit. Each request counts once. */
public class DoSController {

    private static final String COUNTED = DoSController.class.getName() + ".counted";
    private static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<String, AtomicInteger>();
    private static long currentMinute = -1;

    public static void controlDoS(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
        String limitStr = SecurityUtil.getProperty("dos.max.requests.per.minute");
        if (limitStr == null || limitStr.isEmpty() || request.getAttribute(COUNTED) != null) {
            return;
        }
        request.setAttribute(COUNTED, Boolean.TRUE);
        long minute = System.currentTimeMillis() / 60000L;
        synchronized (COUNTS) {
            if (minute != currentMinute) {
                COUNTS.clear();
                currentMinute = minute;
            }
        }
        int count = COUNTS.computeIfAbsent(request.getRemoteAddr(), k -> new AtomicInteger()).incrementAndGet();
        if (count > Integer.parseInt(limitStr.trim())) {
            throw new IAMSecurityException("DOS_LIMIT_EXCEEDED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
    }
}
