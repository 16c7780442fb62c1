/*
 * Runtime-retained annotation that declares a URL path template for a servlet, along with the HTTP
 * methods, framing, overlap, privilege and cross-origin settings that apply to requests matching
 * it.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A path template, relative to the context path: literal text, {@code :name} for one path
 * segment and {@code :name*} for the rest of the path, each a parameter of the match.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PathTemplate {
    /**
     * Required, since it has no default. Every other element may be left out, which gives all
     * methods, framing denied, no overlap and no privilege.
     */
    String value();

    /** The name that the servlet sees in its match. */
    String name() default "";

    /** The HTTP methods served; none means all. */
    String[] methods() default {};

    /** Whom a browser lets frame the answer. */
    FramePolicy frameOptions() default FramePolicy.DENY;

    /** Whether other servlets' templates may match the same paths, the best match winning. */
    boolean overlaps() default false;

    /** The privilege that the request's principal must hold; none when empty. */
    String requiresPrivilege() default "";

    /** The name of the source of origins allowed cross-origin access to this template; none when empty. */
    String dynamicAllowedOriginsSource() default "";
}
