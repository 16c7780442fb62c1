/*
 * Factory methods give each token kind the value type that JSONFormatter.append and
 * JSONObjectsProvider cast to. Because this is a record, two tokens are equal when both type and
 * value are equal, and the reader test relies on that when comparing token lists.
 */
package oracle.dbtools.json;

import java.math.BigDecimal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A token and its value: the text of a name or string, the BigDecimal of a number, the Boolean of
 * true/false, none for the rest.
 */
public record JSONTokenImpl(JSONToken.Type type, Object value) implements JSONToken
{
  public static JSONToken startObject()
  {
    return new JSONTokenImpl(Type.START_OBJECT, null);
  }

  public static JSONToken endObject()
  {
    return new JSONTokenImpl(Type.END_OBJECT, null);
  }

  public static JSONToken startArray()
  {
    return new JSONTokenImpl(Type.START_ARRAY, null);
  }

  public static JSONToken endArray()
  {
    return new JSONTokenImpl(Type.END_ARRAY, null);
  }

  public static JSONToken propertyName(CharSequence name)
  {
    // toString fixes the text when the token is made, so a builder passed in can be reused
    // afterwards.
    return new JSONTokenImpl(Type.PROPERTY_NAME, name.toString());
  }

  public static JSONToken stringValue(CharSequence value)
  {
    return new JSONTokenImpl(Type.STRING_VALUE, value.toString());
  }

  public static JSONToken numericValue(BigDecimal value)
  {
    // BigDecimal equality counts scale, so tokens for 7 and 7.0 are not equal.
    return new JSONTokenImpl(Type.NUMERIC_VALUE, value);
  }

  public static JSONToken numericValue(double value)
  {
    // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 gives 0.1, not
    // its exact binary expansion.
    return numericValue(BigDecimal.valueOf(value));
  }

  public static JSONToken trueValue()
  {
    return new JSONTokenImpl(Type.BOOLEAN_VALUE, Boolean.TRUE);
  }

  public static JSONToken falseValue()
  {
    return new JSONTokenImpl(Type.BOOLEAN_VALUE, Boolean.FALSE);
  }

  public static JSONToken nullValue()
  {
    return new JSONTokenImpl(Type.NULL_VALUE, null);
  }
}
