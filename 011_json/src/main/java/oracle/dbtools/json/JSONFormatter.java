/*
 * Writes JSON events straight to a Writer as compact text, with no whitespace. The single first
 * flag records whether the next item opens a container or follows a sibling, so a comma goes
 * before every item but the first. Nothing checks nesting, so callers must emit events in a valid
 * order. I/O errors surface as UncheckedIOException.
 */
package oracle.dbtools.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.CharBuffer;

import oracle.dbtools.plugin.api.json.JSONToken;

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
    // A comma comes first only if this object follows a sibling; setting first then keeps its
    // first member from taking one.
    write(separator() + "{");
    first = true;
  }

  @Override
  public void endObject()
  {
    write("}");
    // A closed container counts as a written value, so the next sibling gets a comma.
    first = false;
  }

  @Override
  public void startArray()
  {
    write(separator() + "[");
    first = true;
  }

  @Override
  public void endArray()
  {
    write("]");
    first = false;
  }

  /**
   * The value that follows takes no separator.
   */
  @Override
  public void propertyName(String name)
  {
    write(separator() + quote(name) + ":");
    first = true;
  }

  @Override
  public void property(String name, String value)
  {
    // The name carries the comma and leaves first true, so the value adds none; after another
    // member, property("a", "b") writes ,"a":"b".
    propertyName(name);
    value(value);
  }

  @Override
  public void nullValue()
  {
    scalar("null");
  }

  @Override
  public void value(String value)
  {
    // A null string becomes the JSON literal null, not quoted text.
    scalar(value == null ? "null" : quote(value));
  }

  @Override
  public void value(BigDecimal value)
  {
    scalar(value == null ? "null" : value.toString());
  }

  @Override
  public void value(Boolean value)
  {
    // Writes true or false, and null for a null Boolean.
    scalar(String.valueOf(value));
  }

  @Override
  public void value(Readable text)
  {
    StringBuilder b = new StringBuilder();
    // Reads the whole text into memory in chunks of 4096; flip exposes the characters just read,
    // and clear readies the buffer for the next read.
    CharBuffer buffer = CharBuffer.allocate(4096);
    try
    {
      while (text.read(buffer) >= 0)
      {
        b.append(buffer.flip());
        buffer.clear();
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    value(b.toString());
  }

  @Override
  public void append(JSONToken token)
  {
    // A value is taken only from a JSONTokenImpl; for any other token implementation it is null.
    Object value = token instanceof JSONTokenImpl t ? t.value() : null;
    switch (token.type())
    {
    case START_OBJECT -> startObject();
    case END_OBJECT -> endObject();
    case START_ARRAY -> startArray();
    case END_ARRAY -> endArray();
    case PROPERTY_NAME -> propertyName((String) value);
    case STRING_VALUE -> value((String) value);
    case NUMERIC_VALUE -> value((BigDecimal) value);
    case BOOLEAN_VALUE -> value((Boolean) value);
    case NULL_VALUE -> nullValue();
    }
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

  private void scalar(String text)
  {
    // A scalar after a sibling takes a comma, so in an array 2 then 1 writes 2,1; it leaves first
    // false.
    write(separator() + text);
    first = false;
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
    // Escapes a quote or backslash with a backslash. A character below 0x20, U+2028 or U+2029 gets
    // a six-character escape with four lowercase hex digits, so a tab becomes the escape for 0009.
    // Everything else, non-ASCII included, is written as is.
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
  /**
   * True at the start and right after an opening bracket or a property name; false after any
   * complete value.
   */
  private boolean first = true;
}
