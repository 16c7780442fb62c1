/*
 * Resolves the pattern again on every call, so one message object can be shown in several locales.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message of the bundle named after a messages class, looked up when it is shown. The default
 * text stands when the bundle lacks the id.
 */
public class TranslatableMessage implements Translatable {
    private final Class<?> type;
    private final String id;
    private final String defaultText;
    private final Object[] arguments;

    public TranslatableMessage(Class<?> type, String id, String defaultText, Object... arguments) {
        this.type = type;
        this.id = id;
        this.defaultText = defaultText;
        this.arguments = arguments;
    }

    /**
     * A message with no translations: its text in every language.
     */
    public TranslatableMessage(String text) {
        // The text serves as both id and default. The lookup then uses the bundle named after this
        // class, and if no text is found there, the given text stands.
        this(TranslatableMessage.class, text, text);
    }

    public String id() {
        return id;
    }

    @Override
    public String toString(Locale locale) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(type.getName(), locale, type.getClassLoader()).getString(id);
        } catch (MissingResourceException e) {
            // With no usable default, the id is shown between exclamation marks: id greeting with
            // an empty default gives !greeting!.
            pattern = defaultText == null || defaultText.isEmpty() ? "!" + id + "!" : defaultText;
        }
        // Without arguments the pattern is returned raw, so quotes and braces stay as written.
        // With arguments MessageFormat applies, where a single quote escapes.
        return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, arguments);
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }
}
