/*
 * Kept at run time on types only, so a command's name and help text can be read from its class by
 * reflection.
 */
package oracle.dbtools.plugin.api.cmdline.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Names a {@code CommandProvider} and describes it for the program's help.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Command {
    String name();

    /**
     * Serve, for example, gives its own class and the id "description".
     */
    TranslatableText description();

    boolean processArgs() default true;

    boolean documented() default true;
}
