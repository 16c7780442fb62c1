/*
 * Verifiers act as a pass-or-throw gate: a request whose verify returns goes on, and one that
 * throws carries a status code and either a plain message or a JSON error object for the response.
 */
package oracle.dbtools.baas;

import jakarta.json.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * A check that a BAAS request must pass before its servlet handles it.
 */
public interface BAASVerifier {

  /**
   * Throws when the request must not go on; the exception says the client's answer.
   */
  void verify(HttpServletRequest req) throws Exception;

  /**
   * A refused request: the status and the message or error object the client receives.
   */
  class Exception extends java.lang.Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The HTTP status to send back, such as 400 or 403.
     */
    public final int statusCode;
    private final JsonObject clientErrorObject;

    public Exception(int statusCode, String clientMessage) {
      super(clientMessage);
      this.statusCode = statusCode;
      this.clientErrorObject = null;
    }

    public Exception(int statusCode, JsonObject clientErrorObject) {
      // The message mirrors the object's JSON text, so clientMessage is non-null whenever the
      // error object is.
      super(clientErrorObject == null ? null : clientErrorObject.toString());
      this.statusCode = statusCode;
      this.clientErrorObject = clientErrorObject;
    }

    /**
     * True only when the JsonObject constructor got a non-null object; otherwise the plain message
     * is the only content.
     */
    public boolean hasClientErrorObject() {
      return clientErrorObject != null;
    }

    public JsonObject clientErrorObject() {
      return clientErrorObject;
    }

    public String clientMessage() {
      return getMessage();
    }
  }
}
