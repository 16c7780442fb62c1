/*
 * Runtime annotation that places a privilege requirement on a whole servlet class or on one of its
 * methods.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The privilege that a request's principal must hold to be served: an unauthenticated request is
 * answered 401, one whose principal lacks it 403.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiresPrivilege {
    // The privilege's name. It is required, since there is no default.
    String value();
}
