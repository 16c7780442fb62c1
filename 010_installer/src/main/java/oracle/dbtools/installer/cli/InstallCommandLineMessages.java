/*
 * Turns message keys of the command-line installer bundle into text, either as a
 * TranslatableMessage to render later or as a string at once; get and getString are the same.
 */
package oracle.dbtools.installer.cli;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Access to the InstallCommandLineMessages resource bundle; a missing key gives "!KEY!".
 */
public final class InstallCommandLineMessages {
    private InstallCommandLineMessages() {
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(InstallCommandLineMessages.class, messageId, "", arguments);
    }

    public static String getString(String key) {
        return from(key).toString();
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object... arguments) {
        // The arguments are handed to TranslatableMessage, which places them in the message text.
        return from(key, arguments).toString();
    }
}
