package com.adventnet.iam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the value objects exchanged with the IAM server. Values live in {@link #data} under
 * UPPER_SNAKE keys; nested value objects are kept as maps (or lists of maps), so a VO travels as
 * plain JSON and is rebuilt through its Map constructor.
 */
public class VO {

    protected Map<String, Object> data;

    /** Leaves {@link #data} null; subclasses that use setters create the map themselves. */
    public VO() {
    }

    /** Keeps a mutable copy of the map. Does not call {@link #initialize}. */
    public VO(Map<String, Object> map) {
        data = map == null ? new HashMap<>() : new HashMap<>(map);
    }

    public void initialize(Map<String, Object> map) {
        if (data == null) {
            data = map;
        } else {
            data.putAll(map);
        }
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The number a value stands for (Number, numeric String or Boolean), or null. */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** -1 for null or a value that is not a number. */
    protected static long getLongValue(Object value) {
        Long l = toLong(value);
        return l == null ? -1 : l;
    }

    /** -1 for null or a value that is not a number. */
    protected static int getIntValue(Object value) {
        Long l = toLong(value);
        return l == null ? -1 : l.intValue();
    }

    protected static long getLong(Map<String, Object> map, String key, long defaultValue) {
        Long l = toLong(map.get(key));
        return l == null ? defaultValue : l;
    }

    protected static int getInteger(Map<String, Object> map, String key, int defaultValue) {
        Long l = toLong(map.get(key));
        return l == null ? defaultValue : l.intValue();
    }

    /** Accepts Boolean, "true"/"false" and numbers (non-zero is true). */
    protected static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.parseBoolean(s);
            }
            Long l = toLong(s);
            return l == null ? defaultValue : l != 0;
        }
        return defaultValue;
    }

    protected static boolean getBooleanValue(Map<String, Object> map, String key, boolean defaultValue) {
        return getBoolean(map, key, defaultValue);
    }

    /** The String form of a value, or null when absent. */
    protected String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    /** A nested value object stored as a map, or null. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getMap(String key) {
        Object value = data.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** Nested value objects stored as a list of maps, or null when absent. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> getMapList(String key) {
        Object value = data.get(key);
        if (!(value instanceof List)) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<Object>) value) {
            if (o instanceof Map) {
                list.add((Map<String, Object>) o);
            }
        }
        return list;
    }
}
