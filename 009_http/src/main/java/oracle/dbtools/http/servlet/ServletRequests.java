package oracle.dbtools.http.servlet;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;

/**
 * Reads what the program keeps in a request.
 */
public final class ServletRequests {
    private static final ServletRequests INSTANCE = new ServletRequests();

    private ServletRequests() {
    }

    public static ServletRequests getInstance() {
        return INSTANCE;
    }

    /**
     * The request's scope.
     */
    public Services services(ServletRequest request) {
        return (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
    }
}
