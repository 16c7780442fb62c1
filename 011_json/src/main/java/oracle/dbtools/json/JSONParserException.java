/*
 * Extends IllegalStateException, so it is unchecked; only this package can construct one.
 */
package oracle.dbtools.json;

/**
 * Raised when JSON text does not follow the grammar.
 */
public class JSONParserException extends IllegalStateException
{
  JSONParserException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
