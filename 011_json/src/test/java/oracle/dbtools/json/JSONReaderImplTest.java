/*
 * Checks JSONReaderImpl by draining every token of a text and comparing them with an expected
 * JSONTokenImpl list, which relies on record equality. It then checks that each of several
 * malformed texts raises JSONParserException while its tokens are pulled.
 */
package oracle.dbtools.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.json.JSONToken;

class JSONReaderImplTest
{
  private static List<JSONToken> tokens(String json)
  {
    List<JSONToken> tokens = new ArrayList<>();
    JSONReaderImpl reader = new JSONReaderImpl(new StringReader(json));
    while (reader.hasNext())
    {
      tokens.add(reader.next());
    }
    return tokens;
  }

  @Test
  void pullsTheTokensOfADocument()
  {
    // Covers escaped quote, backslash, newline, a hex escape for é and an escaped slash, plus
    // whitespace around tokens and an empty nested object. Since BigDecimal equality counts scale,
    // -12.5e2 must parse to exactly what new BigDecimal makes of that text.
    assertEquals(List.of(JSONTokenImpl.startObject(),
                         JSONTokenImpl.propertyName("s"), JSONTokenImpl.stringValue("a\"b\\\n\u00e9/"),
                         JSONTokenImpl.propertyName("list"), JSONTokenImpl.startArray(),
                         JSONTokenImpl.numericValue(new BigDecimal("-12.5e2")),
                         JSONTokenImpl.numericValue(new BigDecimal("7")),
                         JSONTokenImpl.trueValue(), JSONTokenImpl.falseValue(), JSONTokenImpl.nullValue(),
                         JSONTokenImpl.startObject(), JSONTokenImpl.endObject(), JSONTokenImpl.endArray(),
                         JSONTokenImpl.endObject()),
                 tokens(" { \"s\" : \"a\\\"b\\\\\\n\\u00e9\\/\", \"list\": [-12.5e2, 7 ,true,false,null,{}] } "));
  }

  @Test
  void rejectsMalformedText()
  {
    // A trailing comma in an array or object, a misspelled literal, an unclosed string, two
    // top-level values, a number with two dots and an unclosed object each fail.
    assertThrows(JSONParserException.class, () -> tokens("[1,]"));
    assertThrows(JSONParserException.class, () -> tokens("{\"a\":1,}"));
    assertThrows(JSONParserException.class, () -> tokens("[tru]"));
    assertThrows(JSONParserException.class, () -> tokens("[\"open"));
    assertThrows(JSONParserException.class, () -> tokens("1 2"));
    assertThrows(JSONParserException.class, () -> tokens("[1.2.3]"));
    assertThrows(JSONParserException.class, () -> tokens("{\"a\":1"));
  }
}
