package oracle.dbtools.installer.config;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Access to the SetupMessages resource bundle; a missing key gives "!KEY!".
 */
public final class SetupMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.installer.config.SetupMessages");

    private SetupMessages() {
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(SetupMessages.class, messageId, "", arguments);
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object... arguments) {
        return MessageFormat.format(getString(key), arguments);
    }
}
