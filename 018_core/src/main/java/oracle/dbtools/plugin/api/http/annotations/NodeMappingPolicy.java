package oracle.dbtools.plugin.api.http.annotations;

/**
 * How a servlet's requests map to the node.
 */
public enum NodeMappingPolicy {
    /** Only through a tenant mapping. */
    NOT_ALLOWED,
    /** Always to the node, before any tenant mapping is looked for. */
    NODE_ONLY
}
