/*
 * Reads a flat JSON object from a Reader into a map of member name to scalar value, in document
 * order, using JSONReaderImpl's tokens. Nested objects and arrays are refused. Malformed or
 * truncated text is reported as IllegalArgumentException.
 */
package oracle.dbtools.json;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

@Provides
public class JSONObjectsProvider implements JSONObjects
{
  @Override
  public Map<String, Object> object(Reader json)
  {
    JSONReaderImpl reader = new JSONReaderImpl(json);
    try
    {
      // The text must open with an object; a top-level array or scalar is refused here.
      expect(reader.next(), JSONToken.Type.START_OBJECT);
      Map<String, Object> members = new LinkedHashMap<>();
      // Takes name and value pairs until END_OBJECT; truncated input raises NoSuchElementException
      // or JSONParserException, and both are caught below.
      for (JSONToken token = reader.next(); token.type() != JSONToken.Type.END_OBJECT; token = reader.next())
      {
        expect(token, JSONToken.Type.PROPERTY_NAME);
        JSONToken value = reader.next();
        if (value.type() == JSONToken.Type.START_OBJECT || value.type() == JSONToken.Type.START_ARRAY)
        {
          throw new IllegalArgumentException("Nested JSON values are not expected");
        }
        // A value is the token's own String, BigDecimal or Boolean, or null for JSON null; a
        // repeated name keeps its last value.
        members.put((String) ((JSONTokenImpl) token).value(), ((JSONTokenImpl) value).value());
      }
      return members;
    }
    catch (java.util.NoSuchElementException | JSONParserException e)
    {
      throw new IllegalArgumentException("Not a JSON object", e);
    }
  }

  private static void expect(JSONToken token, JSONToken.Type type)
  {
    if (token.type() != type)
    {
      throw new IllegalArgumentException("Expected " + type + " but found " + token.type());
    }
  }
}
