/*
 * Either NOT_ALLOWED, which forces a tenant mapping, or NODE_ONLY, which maps straight to the
 * node; the value must always be given.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whether requests for a servlet may be mapped to the node rather than to a tenant; without it they
 * may.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeMappingSupport {
    NodeMappingPolicy value();
}
