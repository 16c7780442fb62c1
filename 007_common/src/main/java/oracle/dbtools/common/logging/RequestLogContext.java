/*
 * Keeps name-value pairs for each thread in a ThreadLocal map that is created empty on first use;
 * setting a name again replaces its value.
 */
package oracle.dbtools.common.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Values that describe the request the current thread serves, for its log.
 */
public final class RequestLogContext {
    private static final ThreadLocal<Map<String, String>> ATTRIBUTES = ThreadLocal.withInitial(HashMap::new);

    private RequestLogContext() {
    }

    public static void setAttribute(String name, String value) {
        ATTRIBUTES.get().put(name, value);
    }

    /**
     * Forgets the values, when the thread has served its request.
     */
    public static void clear() {
        // The map is removed rather than emptied, so the thread's next use starts with a fresh
        // one.
        ATTRIBUTES.remove();
    }
}
