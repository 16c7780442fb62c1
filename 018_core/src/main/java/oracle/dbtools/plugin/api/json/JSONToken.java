/*
 * Token contract of a pull parser; callers branch on the kind that type returns.
 */
package oracle.dbtools.plugin.api.json;

/**
 * One token of a JSON document, as handed out by a pull parser.
 */
public interface JSONToken
{
  Type type();

  enum Type
  {
    START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, STRING_VALUE, NUMERIC_VALUE,
    BOOLEAN_VALUE, NULL_VALUE
  }
}
