/*
 * Serve carries @Provides with no list, so it is provided as Serve and as its super types,
 * CommandProvider among them.
 */
package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that the dependency-injection container finds on the class path. The types it
 * provides are those listed, or, when none are listed, the class and all its super types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Provides {
    /**
     * The empty default is what selects the class-and-super-types rule.
     */
    Class<?>[] value() default {};
}
