package oracle.dbtools.listener.icap;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * 503: the antivirus scanner could not scan the uploaded content.
 */
public class UnavailableException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private UnavailableException(Throwable cause) {
        super(503, SERVER_ERROR, "The ICAP antivirus server is unavailable", cause);
    }

    public static UnavailableException icapServerUnavailable(Throwable cause) {
        return new UnavailableException(cause);
    }
}
