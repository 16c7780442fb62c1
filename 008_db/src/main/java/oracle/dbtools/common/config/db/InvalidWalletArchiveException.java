/*
 * Instances come only from invalid(), because the constructor is private, so each one carries the
 * same fixed message.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;

/**
 * The wallet archive is missing, unreadable or lacks usable contents.
 */
public class InvalidWalletArchiveException extends IOException {
    private static final long serialVersionUID = 1L;

    private InvalidWalletArchiveException(String message) {
        super(message);
    }

    public static InvalidWalletArchiveException invalid() {
        return new InvalidWalletArchiveException("The wallet archive is not valid");
    }
}
