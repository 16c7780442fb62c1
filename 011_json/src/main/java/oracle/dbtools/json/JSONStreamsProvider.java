/*
 * Supplies this package's JSON streams: a JSONFormatter for writing and a JSONReaderImpl over a
 * string for reading.
 */
package oracle.dbtools.json;

import java.io.StringReader;
import java.io.Writer;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Provides
public class JSONStreamsProvider implements JSONStreams
{
  @Override
  public JSONWriter jsonWriter(Writer writer)
  {
    // Each call wraps the given writer in a new formatter with its own comma state.
    return new JSONFormatter(writer);
  }

  public JSONReader jsonReader(String json)
  {
    return new JSONReaderImpl(new StringReader(json));
  }
}
