package oracle.dbtools.util.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Base64;

/**
 * Stand-in for the SQL-developer library's type of the same name. Only the members that the code
 * calls.
 */
public final class BASE64Encoding {
    /** Writes the bytes as Base64 text. */
    public void encode(InputStream bytes, Writer out) throws EncodingException, IOException {
        out.write(Base64.getEncoder().encodeToString(bytes.readAllBytes()));
    }
}
