// Stand-in for the resource framework's request address: a URL and the headers to send with it.
package com.zoho.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class URI {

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

    /** The framework's own settings; nothing in this project reads them back, so the stand-in keeps nothing. */
    public static void setCurrentAppName(String appName) {
    }

    public static void setDevelopmentMode(boolean mode) {
    }

    @Override
    public String toString() {
        return url;
    }
}
