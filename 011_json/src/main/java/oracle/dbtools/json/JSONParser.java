/*
 * Builds parse errors without throwing them, so the caller throws the result.
 */
package oracle.dbtools.json;

/**
 * The errors a JSON parser raises: what was found, and what the grammar expected there.
 */
final class JSONParser
{
  private JSONParser()
  {
  }

  static JSONParserException eof(String... expected)
  {
    // End of input is reported as EOF: eof("]") gives Found: EOF, expected one of: ].
    return error("EOF", expected);
  }

  static JSONParserException error(CharSequence actual, String... expected)
  {
    return new JSONParserException("Found: " + actual + ", expected one of: " + String.join(", ", expected));
  }
}
