package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the database maker's SQL type of the same name: a RAW value. Only the members that
 * the code calls.
 */
public class RAW {
    private final byte[] bytes;

    public RAW(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(bytes);
    }
}
