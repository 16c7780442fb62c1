/*
 * Factory contract that wraps a character writer in a streaming JSON writer.
 */
package oracle.dbtools.plugin.api.json;

import java.io.Writer;

public interface JSONStreams {
    JSONWriter jsonWriter(Writer writer);
}
