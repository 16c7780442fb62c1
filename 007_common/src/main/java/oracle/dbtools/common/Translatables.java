/*
 * Makes translatable text that ignores the locale and returns the given string for every language.
 */
package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Makes {@link Translatable}s.
 */
public final class Translatables {
    private Translatables() {
    }

    /**
     * Text that reads the same in every locale.
     */
    public static Translatable notTranslatable(String text) {
        return locale -> text;
    }
}
