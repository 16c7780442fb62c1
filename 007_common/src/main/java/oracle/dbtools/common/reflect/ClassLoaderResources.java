/*
 * Looks up class-path resources through one class loader, normalising the path first.
 */
package oracle.dbtools.common.reflect;

import java.net.URL;

/**
 * The resources that a class loader finds, by '/'-separated path.
 */
public final class ClassLoaderResources {
    private final ClassLoader loader;

    public ClassLoaderResources(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * The resource at the path, or null; file separators in the path count as '/'.
     */
    public URL find(String path) {
        // Backslashes become slashes and runs of slashes collapse, so a\b//c is looked up as
        // a/b/c.
        return loader.getResource(path.replace('\\', '/').replaceAll("/+", "/"));
    }
}
