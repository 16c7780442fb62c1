/*
 * Reads a JavaBean's getter values into an ordered map by introspection.
 */
package oracle.dbtools.common.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps made from other values.
 */
public final class Maps {
    private Maps() {
    }

    /** The readable properties of a bean by name, in name order; a getter that fails gives null. */
    public static Map<String, Object> beanAsMap(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            // Stopping the introspection at Object leaves out the class property that getClass
            // would otherwise add.
            for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass(), Object.class)
                    .getPropertyDescriptors()) {
                // Write-only properties have no getter and get no entry.
                if (p.getReadMethod() != null) {
                    Object value;
                    try {
                        value = p.getReadMethod().invoke(bean);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // A getter that throws or cannot be reached still keeps its key, so the
                        // map lists every readable property.
                        value = null;
                    }
                    map.put(p.getName(), value);
                }
            }
        } catch (IntrospectionException e) {
            // A failed introspection is reported as a bad argument, with its cause kept.
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
