package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Writes compact JSON text.
 */
public final class JSONFormatter implements JSONWriter
{
  public JSONFormatter(Writer w)
  {
    this.w = w;
  }

  @Override
  public void startObject()
  {
    write(separator() + "{");
    first = true;
  }

  @Override
  public void endObject()
  {
    write("}");
    first = false;
  }

  @Override
  public void property(String name, String value)
  {
    write(separator() + quote(name) + ":" + (value == null ? "null" : quote(value)));
    first = false;
  }

  @Override
  public void flush()
  {
    try
    {
      w.flush();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private String separator()
  {
    return first ? "" : ",";
  }

  /**
   * The text as a JSON string: quotes, backslashes and control characters escaped.
   */
  static String quote(String text)
  {
    StringBuilder b = new StringBuilder("\"");
    for (char c : text.toCharArray())
    {
      if (c == '"' || c == '\\')
      {
        b.append('\\').append(c);
      }
      else if (c < 0x20 || c == '\u2028' || c == '\u2029')
      {
        b.append(String.format("\\u%04x", (int) c));
      }
      else
      {
        b.append(c);
      }
    }
    return b.append('"').toString();
  }

  private void write(String text)
  {
    try
    {
      w.write(text);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private final Writer w;
  private boolean first = true;
}
