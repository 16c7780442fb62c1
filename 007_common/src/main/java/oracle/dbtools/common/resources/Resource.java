/*
 * Gives a resource's content as a stream; opening it may throw IOException.
 */
package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * One resource, read as a stream.
 */
public interface Resource {
    InputStream inputStream() throws IOException;
}
