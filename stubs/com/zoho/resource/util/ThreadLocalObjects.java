// Stand-in for the resource framework's per-thread object store; nothing in this project reads it back, so it keeps nothing.
package com.zoho.resource.util;

public class ThreadLocalObjects {

    public static void addToThreadLocal(String key, Object value) {
    }

    public static void clear() {
    }
}
