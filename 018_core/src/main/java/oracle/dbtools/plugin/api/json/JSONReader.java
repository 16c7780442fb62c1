/*
 * Pull-style reader contract: callers loop on hasNext, take each token with next, then close the
 * reader.
 */
package oracle.dbtools.plugin.api.json;

import java.io.Closeable;

/**
 * Pulls the tokens of one JSON document.
 */
public interface JSONReader extends Closeable {
    boolean hasNext();

    JSONToken next();
}
