/*
 * With two settings named, one of them being true is enough to turn the servlet off; value has no
 * default.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The boolean settings any of which, when true, stops a servlet from being dispatched to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisabledBy {
    String[] value();
}
