package oracle.dbtools.common.resources;

/**
 * Resources by path.
 */
public interface Resources {
    /**
     * The resource at the path, or null when there is none.
     */
    Resource get(String path);
}
