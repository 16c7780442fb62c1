/*
 * Builds its message from the error key and the cause's message.
 */
package oracle.dbtools.json.marshal;

/**
 * A value that could not be written as JSON: the key of the error, its cause and, when given, what
 * to do about it.
 */
public class JSONInlineMarshalException extends RuntimeException
{
  public JSONInlineMarshalException(String key, Throwable cause)
  {
    this(key, cause, null);
  }

  public JSONInlineMarshalException(String key, Throwable cause, String action)
  {
    // With key k, cause message m and action a, the message is "k: m a"; without an action it is
    // "k: m". The cause must not be null, since its message is read here.
    super(key + ": " + cause.getMessage() + (action == null ? "" : " " + action), cause);
  }
}
