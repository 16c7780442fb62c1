/*
 * With two settings named, both must be true; one false keeps the servlet out of dispatch, the
 * reverse of DisabledBy.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The boolean settings that must all be true for a servlet to be dispatched to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnabledBy {
    String[] value();
}
