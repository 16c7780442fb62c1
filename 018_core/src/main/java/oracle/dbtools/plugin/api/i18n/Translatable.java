/*
 * Contract for messages that are rendered to text lazily, per locale, when they are shown.
 */
package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * A message whose text is looked up when it is shown, in the locale asked for.
 */
public interface Translatable {
    String toString(Locale locale);
}
