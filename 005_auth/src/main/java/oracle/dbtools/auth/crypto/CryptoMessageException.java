/*
 * An unchecked wrapper for serialization and cryptography failures raised while encoding or
 * decoding messages.
 */
package oracle.dbtools.auth.crypto;

/**
 * A message that could not be encoded, or that verified but could not be decoded.
 */
public class CryptoMessageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CryptoMessageException(Throwable cause) {
        super(cause);
    }
}
