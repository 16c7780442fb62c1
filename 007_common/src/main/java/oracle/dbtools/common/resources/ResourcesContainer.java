/*
 * Resolves relative paths against a base prefix and looks them up through ClassLoaderResources.
 * Each hit comes back as a Resource that opens the found URL only when asked. The builder fixes
 * the base, and a missing or null base means paths are used as given.
 */
package oracle.dbtools.common.resources;

import java.net.URL;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * Class-loader resources below a base folder.
 */
public final class ResourcesContainer implements Resources {
    private final ClassLoaderResources resources;
    private final String base;

    private ResourcesContainer(ClassLoaderResources resources, String base) {
        this.resources = resources;
        this.base = base;
    }

    public static Builder builder(ClassLoaderResources resources) {
        return new Builder(resources);
    }

    @Override
    public Resource get(String path) {
        // The base is joined by plain concatenation, so it needs its own trailing slash: base
        // "static/" and path "a.json" give "static/a.json".
        URL url = resources.find(base + path);
        // Nothing is opened here; each inputStream call opens a new stream from the URL.
        return url == null ? null : url::openStream;
    }

    public static final class Builder {
        private final ClassLoaderResources resources;
        private String base = "";

        private Builder(ClassLoaderResources resources) {
            this.resources = resources;
        }

        /**
         * The folder that paths are resolved under, such as "xy/".
         */
        public Builder base(String base) {
            this.base = base == null ? "" : base;
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }
}
