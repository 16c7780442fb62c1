/*
 * Lets a dispatcher declare whether its requests may be mapped to the node.
 */
package oracle.dbtools.http.servlet;

/**
 * A dispatcher that says itself whether its requests may be mapped to the node.
 */
public interface HasNodeMappingPolicy {
    boolean nodeMappingAllowed();
}
