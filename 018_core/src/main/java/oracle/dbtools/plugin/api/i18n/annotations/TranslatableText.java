/*
 * Runtime annotation that binds an element to one message, identified by a bundle type and an id
 * within that bundle.
 */
package oracle.dbtools.plugin.api.i18n.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A message of the bundle named after {@link #type()}, by its id.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TranslatableText {
    Class<?> type();

    String id();
}
