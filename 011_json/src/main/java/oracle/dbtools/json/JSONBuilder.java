/*
 * Collects name and text pairs in insertion order and renders them as one flat JSON object through
 * a JSONFormatter. Every value is written as a JSON string.
 */
package oracle.dbtools.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a JSON object of text members, to render with a {@link JSONFormatter}.
 */
public final class JSONBuilder
{
  private JSONBuilder(JSONOptions options)
  {
    this.options = options;
  }

  /**
   * Starts an object.
   */
  public static JSONBuilder o(JSONOptions options)
  {
    return new JSONBuilder(options);
  }

  /**
   * Adds a member whose value is the text of the given value.
   */
  public JSONBuilder p(String name, Object value)
  {
    // String.valueOf turns null into the text null, written as a quoted string; a repeated name
    // keeps its first position but takes the last value.
    members.put(name, String.valueOf(value));
    return this;
  }

  public JSONOptions options()
  {
    return options;
  }

  public Map<String, String> build()
  {
    // Returns a copy, so later p calls do not change a map already built.
    return new LinkedHashMap<>(members);
  }

  public static void render(JSONFormatter out, JSONOptions options, Map<String, String> object)
  {
    out.startObject();
    object.forEach(out::property);
    out.endObject();
    // Flushes so the whole object reaches the underlying writer before returning.
    out.flush();
  }

  private final JSONOptions options;
  private final Map<String, String> members = new LinkedHashMap<>();
}
