/*
 * URL mapping driven by NodeMapper that, when built as node-only, registers the node pool
 * identifier and the node-only marker as request services; it cannot be turned into a builder.
 */
package oracle.dbtools.url.mapping.node;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.URLMappingBase;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

class NodeURLMapping extends URLMappingBase {
    private final boolean nodeOnly;

    NodeURLMapping(NodeMapper mapper, boolean nodeOnly) {
        super(mapper);
        this.nodeOnly = nodeOnly;
    }

    @Override
    protected void addServices(ServletRequest request, Services.Builder services) {
        // The general instance adds nothing to the service builder.
        if (nodeOnly) {
            services.set(URLMappingTargetIdentifier.class, NodeURLMappingIdentifier.INSTANCE);
            services.set(NodeOnlyMapping.class, NodeOnlyMapping.INSTANCE);
        }
    }

    @Override
    public URLMapping.Builder modify() {
        // Always throws, so callers cannot derive a modified mapping from a node mapping.
        throw new UnsupportedOperationException();
    }
}
