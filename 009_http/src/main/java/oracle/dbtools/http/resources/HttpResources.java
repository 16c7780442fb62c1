/*
 * Starts a static-file handler. `serve` takes an object whose runtime class anchors the lookup, an
 * optional `basePath` sets the URL prefix, and `build` yields an `HttpResourceHandler`.
 */
package oracle.dbtools.http.resources;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Serves static files from the class path.
 */
@Provides
public class HttpResources {
    /**
     * Serves the files kept on the class path beside the given object's class.
     */
    public Builder serve(Object resources) {
        // The runtime class is used, not the declared type, so a subclass instance serves files
        // from the subclass's package.
        return new Builder(resources.getClass());
    }

    public static final class Builder {
        private final Class<?> anchor;
        /**
         * Left empty, files are served from the context root, with prefix "/".
         */
        private String basePath = "";

        private Builder(Class<?> anchor) {
            this.anchor = anchor;
        }

        /**
         * The path, within the context, under which the files are served.
         */
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        public HttpResourceHandler build() {
            return new HttpResourceHandler(anchor, basePath);
        }
    }
}
