/*
 * Carries a refused sign-in up as an unchecked exception. Status and message go to the client
 * through statusCode and clientMessage, while protocol and reason stay behind accessors for the
 * log lines of OnPremAuthMessages.
 */
package oracle.dbtools.onprem;

/**
 * A sign-in that an identity provider did not confirm: the HTTP status and message for the client;
 * the protocol and reason are for the log.
 */
public class AuthProtocolException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final int statusCode;
    private final BAASAuthProvider.Protocol protocol;
    private final OnPremAuthMessages.Reason reason;

    public AuthProtocolException(int statusCode, String clientMessage, BAASAuthProvider.Protocol protocol,
            OnPremAuthMessages.Reason reason) {
        // The client message is stored as the exception message, so getMessage and clientMessage
        // return the same text.
        super(clientMessage);
        this.statusCode = statusCode;
        this.protocol = protocol;
        this.reason = reason;
    }

    public String clientMessage() {
        return getMessage();
    }

    public BAASAuthProvider.Protocol protocol() {
        return protocol;
    }

    public OnPremAuthMessages.Reason reason() {
        return reason;
    }
}
