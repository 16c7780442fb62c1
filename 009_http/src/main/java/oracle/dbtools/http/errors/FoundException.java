/*
 * Redirect with status 302 to a location used exactly as given, keeping the cause with the
 * exception.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * 302: the answer is at the given location, such as a client's redirect URI.
 */
public class FoundException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private final String location;

    public FoundException(String location, Throwable cause) {
        super(302, REDIRECT, "Found at " + location, cause);
        this.location = location;
    }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setHeader("Location", location);
        // The Location header is set before the superclass sets the status. Returning true tells
        // the caller not to write a body.
        super.service(request, response);
        return true;
    }
}
