package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Cross-origin access to a servlet's answers: the origins allowed are those that the named
 * source of allowed origins lists when the request is served.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CORS {
    /** The name of the source of allowed origins. */
    String dynamicAllowedOriginsSource();
}
