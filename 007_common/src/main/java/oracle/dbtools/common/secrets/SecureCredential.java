/*
 * Holds the caller's char array without copying it in, hands out clones, and zero-fills the
 * original when closed.
 */
package oracle.dbtools.common.secrets;

import java.util.Arrays;

/**
 * A credential held as characters: copies are handed out and erased by the caller, and closing it
 * erases the credential itself.
 */
public final class SecureCredential implements AutoCloseable {
    private final char[] value;

    /** Takes the characters as they are; closing erases them. */
    public SecureCredential(char[] value) {
        this.value = value;
    }

    /**
     * This is synchronized with close, so each copy is taken wholly before or wholly after the
     * erase; a copy taken after close holds only zero characters.
     */
    public synchronized char[] toCharArray() {
        return value.clone();
    }

    /** Erases a copy that {@link #toCharArray()} gave. */
    public void erase(char[] copy) {
        // A null copy is ignored.
        if (copy != null) {
            Arrays.fill(copy, '\0');
        }
    }

    @Override
    public synchronized void close() {
        Arrays.fill(value, '\0');
    }
}
