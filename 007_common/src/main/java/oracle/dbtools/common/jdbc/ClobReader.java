/*
 * Reader over a CLOB that opens the CLOB's character stream on the first read and hands every read
 * to it.
 */
package oracle.dbtools.common.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Reads the characters of a database CLOB.
 */
public class ClobReader extends Reader {
    private final Clob clob;
    private Reader in;

    public ClobReader(Clob clob) {
        this.clob = clob;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        // The driver's SQLException is wrapped in IOException to keep to the Reader contract.
        if (in == null) {
            try {
                in = clob.getCharacterStream();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
        return in.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // Closing before any read has nothing to close; the Clob itself is not freed here.
        if (in != null) {
            in.close();
        }
    }
}
