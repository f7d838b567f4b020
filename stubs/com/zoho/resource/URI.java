// Stand-in for the resource framework's request address: a URL and the headers to send with it.
package com.zoho.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class URI {

    private static volatile String currentAppName;
    private static volatile boolean developmentMode;

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public URI(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The non-empty, trimmed parts of {@code value} split at {@code delim}; an empty list for null. */
    public static List<String> split(String value, String delim) {
        List<String> parts = new ArrayList<String>();
        if (value == null) {
            return parts;
        }
        for (String part : Arrays.asList(value.split(java.util.regex.Pattern.quote(delim)))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    public static void setCurrentAppName(String appName) {
        currentAppName = appName;
    }

    public static String getCurrentAppName() {
        return currentAppName;
    }

    public static void setDevelopmentMode(boolean mode) {
        developmentMode = mode;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }

    @Override
    public String toString() {
        return url;
    }
}
