/*
 * For example, ring 0 value 5 precedes ring 0 value 1, and both precede ring 1 value 100; omitted
 * elements are 0.
 */
package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders the providers of one type: lower rings come first, and within a ring the higher value
 * comes first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Priority {
    int ring() default 0;

    int value() default 0;
}
