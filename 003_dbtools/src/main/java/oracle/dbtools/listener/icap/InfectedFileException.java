package oracle.dbtools.listener.icap;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * 400: the antivirus scanner found the uploaded content infected.
 */
public class InfectedFileException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private InfectedFileException() {
        super(400, USER_ERROR, "The uploaded file is infected", null);
    }

    public static InfectedFileException fileInfected() {
        return new InfectedFileException();
    }
}
