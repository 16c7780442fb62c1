/*
 * Status 301 answer whose location is resolved against the request URL at the moment the answer is
 * written.
 */
package oracle.dbtools.http.errors;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 301: the resource lives at another location, relative to the request's URL.
 */
public class MovedPermanentlyException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private final String location;

    public MovedPermanentlyException(String location) {
        super(301, USER_ERROR, "Moved to " + location, null);
        this.location = location;
    }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        URI url = URI.create(((HttpServletRequest) request).getRequestURL().toString());
        ((HttpServletResponse) response).setHeader("Location", url.resolve(location).toString());
        super.service(request, response);
        // True, because the answer is complete and has no body.
        return true;
    }
}
