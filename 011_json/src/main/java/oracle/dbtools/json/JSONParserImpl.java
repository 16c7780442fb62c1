/*
 * Pulls JSON tokens one at a time from a character stream. next() picks a reader routine from the
 * type of the previous token: nothing yet means a top-level value, START_OBJECT means a name or
 * '}', START_ARRAY means a value or ']', PROPERTY_NAME means a value, and any other token means a
 * separator followed by whatever the enclosing container allows. The previous token type and a
 * stack of open containers carry state between calls. Whitespace between tokens is skipped, and a
 * one-character pushback lets a number end on the character that follows it.
 */
package oracle.dbtools.json;

import static oracle.dbtools.json.JSONParser.eof;
import static oracle.dbtools.json.JSONParser.error;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.BOOLEAN_VALUE;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.END_ARRAY;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.END_OBJECT;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.NULL_VALUE;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.NUMERIC_VALUE;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.PROPERTY_NAME;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.START_ARRAY;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.START_OBJECT;
import static oracle.dbtools.plugin.api.json.JSONToken.Type.STRING_VALUE;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Stack;

import oracle.dbtools.plugin.api.json.JSONToken;

final class JSONParserImpl
{
  JSONParserImpl(Reader r)
  {
    // Uses the default one-character pushback buffer, which is enough for push because readNumber
    // unreads at most one character per token.
    this.r = new PushbackReader(r);
  }

  JSONToken next()
  {
    JSONToken event = null;
    try {
      // With no previous token, end of input before any character is reported with every valid
      // opening of a value.
      if (previous == null) {
        int c = read(r);
        if(c == -1) {
          throw eof("{", "[", "\"", "number", "true", "false", "null");
        }
        event = value(c,r);
      } else if (previous == START_OBJECT) {
        event = nameOrEndObject(r);
      } else if (previous == START_ARRAY) {
        event = valueOrEndArray(r);
      } else if (previous == PROPERTY_NAME) {
        // After a name the value must follow ':'. value() checks this through delimiters, because
        // previous is still PROPERTY_NAME at that point.
        int c = read(r);
        event = value(c,r);
      } else {
        // After a scalar or closing token, the enclosing container decides what may come next. At
        // top level only end of input is valid.
        event = valueOrEndArrayOrNameOrEndObjectOrEndDocument(r);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // A null event means the document ended. Resetting previous to null makes delimiters expect no
    // separator.
    if (event != null) {
      previous = event.type();
    } else {
      previous = null;
    }
    // Scope is updated after previous is set, so a closing token pops the container it ends.
    // inArray and inObject read this stack to choose the routine that follows a value.
    if(START_OBJECT == previous || START_ARRAY == previous) {
      scope.push(previous);
    } else if(END_OBJECT == previous || END_ARRAY == previous) {
      scope.pop();
    }
    return event;
  }

  /**
   * Consumes the separator that the previous token requires and returns the first non-blank
   * character after it. After a value or closing token the character must be ','; after a name it
   * must be ':'; after START_OBJECT, START_ARRAY or nothing, c is returned unchanged. For example,
   * after the name in {"a" 1} the character is '1', so an error expecting ':' is thrown.
   */
  private int delimiters(Reader r, int c)
    throws IOException
  {
    if (previous == STRING_VALUE ||
        previous == NUMERIC_VALUE ||
        previous == BOOLEAN_VALUE ||
        previous == NULL_VALUE ||
        previous == END_OBJECT ||
        previous == END_ARRAY)
    {
      if (c != ',')
      {
        throw error("" + (char)c, ",");
      }
      c = read(r);
    }
    else if (previous == PROPERTY_NAME)
    {
      if (c != ':')
      {
        throw error("" + (char)c, ":");
      }
      c = read(r);
    }
    return c;
  }

  private boolean inArray()
  {
    if (!scope.isEmpty())
    {
      return scope.peek() == JSONToken.Type.START_ARRAY;
    }
    return false;
  }


  private boolean inObject()
  {
    if (!scope.isEmpty())
    {
      return scope.peek() == JSONToken.Type.START_OBJECT;
    }
    return false;
  }

  /**
   * Checks the remaining characters of a keyword whose first letter was already consumed. It reads
   * raw, so no whitespace is allowed inside the keyword. The error shows the text read so far:
   * 'tru' followed by 'x' reports 'trux'.
   */
  private void literalMatches(CharSequence literal, char first, Reader r)
    throws IOException
  {
    StringBuilder b = new StringBuilder();
    b.append(first);
    for (int i = 1; i < literal.length(); i++)
    {
      int c = r.read();
      if (c == -1) {
        throw valueError("EOF");
      }
      char ch = (char)c;
      b.append(ch);
      if (ch != literal.charAt(i))
      {
        throw valueError(b);
      }
    }
  }

  private JSONToken nameOrEndObject(Reader r)
    throws IOException
  {
    JSONToken event = null;
    int c = read(r);

    // The body runs at most once, because each branch either sets event or throws.
    while (event == null && c != -1)
    {
      if (c == '}')
      {
        event = JSONTokenImpl.endObject();
      }
	  else {
        // Consumes the ',' between members. A '}' after a comma reaches the error below, so
        // {"a":1,} is rejected.
        c = delimiters(r,c);
        if (c == '"') {
          event = readString(PROPERTY_NAME, r);
        } else {
          throw error("" + (char)c, "}", "\"");
        }
      }
    }
    if (event == null)
    {
      throw JSONParser.eof("}");
    }
    return event;
  }

  private void push(int c)
    throws IOException
  {
    // Reuses a one-element array, so each call unreads exactly one character.
    PUSH_BACK[0] = (char)c;
    r.unread(PUSH_BACK);
  }

  /**
   * Returns the next non-whitespace character, or -1 at end of input.
   */
  private int read(Reader r)
    throws IOException
  {
    int c = r.read();
    char ch = (char)c;
    while (c != -1 && Character.isWhitespace(ch))
    {
      c = r.read();
      ch = (char)c;
    }
    return c;
  }

  private JSONToken readFalse(Reader r)
    throws IOException
  {
    literalMatches(FALSE, 'f', r);
    return JSONTokenImpl.falseValue();
  }

  private JSONToken readNull(Reader r)
    throws IOException
  {
    literalMatches(NULL, 'n', r);
    return JSONTokenImpl.nullValue();
  }

  /**
   * Collects every character that can occur in a number and leaves number syntax to BigDecimal.
   * The first non-number character, such as ',' in 12,3 or ']' in [5], is pushed back so the next
   * read sees it.
   */
  private JSONToken readNumber(char first, Reader r)
    throws IOException
  {
    StringBuilder b = new StringBuilder();
    b.append(first);
    int c = r.read();
    while (c != -1 && isNumberCharacter((char)c))
    {
      b.append((char)c);
      c = r.read();
    }
    if (c != -1) {
      push(c);
    }
    return numericTokenValue(b);
  }

  private boolean isNumberCharacter(char c)
  {
    // Accepts signs and exponent letters in any position, so text like 1-2 is gathered here and
    // then rejected by numericTokenValue.
    return (c == '-') || (c == '+') || (c == '.') || (c == 'e') || (c == 'E') || Character.isDigit(c);
  }

  private JSONToken numericTokenValue(CharSequence text)
  {
    try
    {
      return JSONTokenImpl.numericValue(new BigDecimal(text.toString()));
    }
    catch (NumberFormatException e)
    {
      // The BigDecimal parse failure is kept as the cause of the parser error.
      JSONParserException exception = error(text, "number");
      exception.initCause(e);
      throw exception;
    }
  }

  private JSONToken readString(JSONToken.Type type, Reader r)
    throws IOException
  {
    JSONToken event = null;
    StringBuilder b = new StringBuilder();
    boolean escaped = false;
    int c = r.read();
    while (event == null && c != -1)
    {
      char ch = (char)c;
      if (!escaped && (ch == '\\'))
      {
        escaped = true;
      }
      else if (escaped) {
        switch (ch) {
          case '"':
          case '\\':
          case '/':
            b.append(ch);
            break;
          case 'b':
            b.append('\b');
            break;
          case 'f':
            b.append('\f');
            break;
          case 'n':
            b.append('\n');
            break;
          case 'r':
            b.append('\r');
            break;
          case 't':
            b.append('\t');
            break;
          default:
            throw error("\\" + ch, "\\\"", "\\\\", "\\/", "\\b", "\\f", "\\n", "\\r", "\\t", "\\unnnn where n is a hexadecimal digit");
          case 'u':
            char[] hex = new char[4];
            int n = Readers.read(r, hex);
            if (n < 4) {
              throw error("\\u" + new String(hex), "\\unnnn where n is a hexadecimal digit");
            }
            int i = Integer.parseInt(new String(hex), 16);
            // Four hex digits give one UTF-16 code unit, so a character outside the Basic
            // Multilingual Plane arrives as two consecutive escapes.
            b.append((char)i);

            break;
        }

        escaped = false;
      }
	  else {
        if (ch == '"') {
          if (type == STRING_VALUE) {
            return JSONTokenImpl.stringValue(b);
          }
          else {
            return JSONTokenImpl.propertyName(b);
          }
        }
        else {
          b.append(ch);
        }
      }
      c = r.read();
    }
    throw JSONParser.eof("\"");
  }

  private JSONToken readTrue(Reader r)
    throws IOException
  {
    literalMatches(TRUE, 't', r);
    return JSONTokenImpl.trueValue();
  }

  /**
   * Consumes any required separator, then dispatches on the first non-blank character of the
   * value. Strings, numbers and keywords are read whole. '{' and '[' only open a container, whose
   * contents later calls to next return. A number must start with '-' or a digit, so +1 and .5 are
   * rejected.
   */
  private JSONToken value(int first, Reader r)
    throws IOException
  {
    JSONToken event = null;
    int c = first;
    if (c != -1)
    {
      c = delimiters(r,c);

      char ch = (char)c;
      if (ch == '{')
      {
        event = JSONTokenImpl.startObject();
      }
      else if (ch == '[')
      {
        event = JSONTokenImpl.startArray();
      }
      else if (ch == '"')
      {
        event = readString(STRING_VALUE, r);
      }
      else if (ch == '-' || Character.isDigit(ch))
      {
        event = readNumber(ch, r);
      }
      else if (ch == 't')
      {
        event = readTrue(r);
      }
      else if (ch == 'f')
      {
        event = readFalse(r);
      }
      else if (ch == 'n')
      {
        event = readNull(r);
      }
      else
      {
        throw valueError("" + ch);
      }
    }
    // Reached only when first is -1, that is, when input ended where a value was expected.
    if (event == null) {
      throw valueError("EOF");
    }
    return event;
  }

  private IllegalStateException valueError(CharSequence actual)
  {
    return JSONParser.error(actual, "{", "[", "\"", "number", "true", "false", "null");
  }

  private JSONToken valueOrEndArray(Reader r)
    throws IOException
  {
    JSONToken event = null;
    int c = read(r);
    // ']' is checked before value() so that an empty array ends without a separator. Otherwise
    // value() demands ',' when a value came before.
    while ((event == null) && (c != -1))
    {
      if (c == ']')
      {
        event = JSONTokenImpl.endArray();
      }
      else
      {
        event = value(c,r);
      }
    }

    if (event == null)
    {
      throw JSONParser.eof("]");
    }
    return event;
  }

  /**
   * Chooses the next routine from the innermost open container. With no container open, a complete
   * top-level value may be followed only by whitespace, and null is returned.
   */
  private JSONToken valueOrEndArrayOrNameOrEndObjectOrEndDocument(Reader r)
    throws IOException
  {
    JSONToken event = null;
    if (inArray())
    {
      event = valueOrEndArray(r);
    }
    else if (inObject())
    {
      event = nameOrEndObject(r);
    }
    else
    {
      int c = read(r);
      if (c != -1)
      {
        throw error("" + (char)c, "EOF");
      }
    }
    return event;
  }

  /**
   * Type of the last token returned by next. It is null before the first token and after the
   * document ends.
   */
  private JSONToken.Type previous = null;
  private final PushbackReader r;
  /**
   * Open containers, innermost on top. Only START_OBJECT and START_ARRAY are ever pushed.
   */
  private final Stack<JSONToken.Type> scope = new Stack<JSONToken.Type>();
  private final char[] PUSH_BACK = new char[1];
  private static final String FALSE = "false";
  private static final String NULL = "null";
  private static final String TRUE = "true";
}
