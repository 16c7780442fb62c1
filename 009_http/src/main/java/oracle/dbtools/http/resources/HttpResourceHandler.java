/*
 * Serves one static file from the class path for a request. It takes the request's path within the
 * context and requires a known MIME type for it. It strips the configured prefix and rejects names
 * with empty or dot segments. Then it resolves the name against the anchor class and streams the
 * file with that content type; any failed step raises `NotFoundException`.
 */
package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Answers a request under the base path with the file of the same relative name, and its content
 * type; a name with an empty, {@code .} or {@code ..} segment, or without a known content type (as
 * a folder's), is not found.
 */
public class HttpResourceHandler {
    private final Class<?> anchor;
    private final String prefix;

    HttpResourceHandler(Class<?> anchor, String basePath) {
        this.anchor = anchor;
        // For example, basePath "static" gives prefix "/static/", and "" gives "/". The trailing
        // slash means "/staticx/a.css" does not match.
        this.prefix = basePath.isEmpty() ? "/" : "/" + basePath + "/";
    }

    /**
     * Static files are public.
     */
    public AuthorizationConstraint getConstraint(HttpServletRequest request) {
        return null;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = UriRequest.builder(request).build().getPathInfo();
        String type = request.getServletContext().getMimeType(path);
        // The MIME type is checked first, so paths without a recognised extension never reach the
        // class path lookup. For example, path "/static/css/a.css" gives the name "css/a.css".
        URL file = type != null && path.startsWith(prefix) ? resource(path.substring(prefix.length())) : null;
        if (file == null) {
            throw new NotFoundException();
        }
        response.setContentType(type);
        try (InputStream in = file.openStream()) {
            // Copies the whole file into the response body. The try-with-resources closes the file
            // stream even when the copy fails.
            in.transferTo(response.getOutputStream());
        }
    }

    private URL resource(String name) {
        // The -1 limit keeps trailing empty pieces, so "css/" yields an empty segment and is
        // refused, as are "a//b", "./a" and "../a".
        for (String segment : name.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        // A relative name is resolved against the anchor class's package, so files must sit beside
        // that class.
        return anchor.getResource(name);
    }
}
