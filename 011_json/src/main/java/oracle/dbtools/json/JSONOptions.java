/*
 * Has a single shared instance with no settings; the private constructor keeps
 * DEFAULT_JSON_OPTIONS the only one.
 */
package oracle.dbtools.json;

/**
 * How JSON is written; the program writes it one way.
 */
public final class JSONOptions
{
  public static final JSONOptions DEFAULT_JSON_OPTIONS = new JSONOptions();

  private JSONOptions()
  {
  }
}
