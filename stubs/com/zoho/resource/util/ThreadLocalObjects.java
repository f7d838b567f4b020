// Stand-in for the resource framework's per-thread object store.
package com.zoho.resource.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalObjects {

    private static final ThreadLocal<Map<String, Object>> OBJECTS = ThreadLocal.withInitial(HashMap::new);

    public static void addToThreadLocal(String key, Object value) {
        OBJECTS.get().put(key, value);
    }

    public static Object get(String key) {
        return OBJECTS.get().get(key);
    }

    public static void clear() {
        OBJECTS.remove();
    }
}
