/*
 * Formats log lines from enum values, a provider name and a status only; no request value goes
 * into them. discardResponseBody drains and closes an HTTP body that will not be read.
 */
package oracle.dbtools.onprem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The log lines of the on-premises sign-in code: which operation failed and why, without the
 * values involved, so that no secret or token reaches the log.
 */
public final class OnPremAuthMessages {

    public enum Operation {
        SESSION_STATE_READ, SESSION_STATE_WRITE, ROTATE_AUTH_KEYS
    }

    public enum Reason {
        BACKEND_FAILURE, INVALID_TOKEN, INVALID_CONTROL_FLOW, INVALID_PROVIDER_RESPONSE, PROVIDER_HTTP_ERROR,
        PROVIDER_UNAVAILABLE, SIGNATURE_VALIDATION_FAILED, USER_EMAIL_NOT_FOUND, UNSUPPORTED_METHOD
    }

    private OnPremAuthMessages() {
    }

    public static String operationFailure(Operation operation, Reason reason) {
        // For example, SESSION_STATE_READ with BACKEND_FAILURE gives "On-premises authentication
        // operation SESSION_STATE_READ failed: BACKEND_FAILURE".
        return "On-premises authentication operation " + operation + " failed: " + reason;
    }

    public static String operationFailure(Operation operation, int status, Reason reason) {
        return "On-premises authentication operation " + operation + " failed: status=" + status + ", " + reason;
    }

    public static String authFailure(String provider, BAASAuthProvider.Protocol protocol, int status, Reason reason) {
        // For example, ("saml", SAML_ASSERTION, 403, INVALID_TOKEN) gives "Sign-in through saml
        // (SAML_ASSERTION) failed: status=403, INVALID_TOKEN".
        return "Sign-in through " + provider + " (" + protocol + ") failed: status=" + status + ", " + reason;
    }

    /**
     * Reads and drops an answer's body that is not used, so that its connection can be reused.
     */
    public static void discardResponseBody(InputStream body) {
        // try-with-resources closes the stream even when the read fails. The body must not be
        // null, because the NullPointerException from transferTo is not caught.
        try (body) {
            body.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ignored) {
            // the connection is dropped instead
        }
    }
}
