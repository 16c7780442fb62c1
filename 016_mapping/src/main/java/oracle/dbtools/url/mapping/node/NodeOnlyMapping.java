/*
 * Marker singleton that node-only mappings register as a request service.
 */
package oracle.dbtools.url.mapping.node;

public final class NodeOnlyMapping {
    private NodeOnlyMapping() {}

    public static final NodeOnlyMapping INSTANCE = new NodeOnlyMapping();
}
