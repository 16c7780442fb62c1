package oracle.dbtools.installer.cli;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Access to the InstallCommandLineMessages resource bundle; a missing key gives "!KEY!".
 */
public final class InstallCommandLineMessages {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("oracle.dbtools.installer.cli.InstallCommandLineMessages");

    private InstallCommandLineMessages() {
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(InstallCommandLineMessages.class, messageId, "", arguments);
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
