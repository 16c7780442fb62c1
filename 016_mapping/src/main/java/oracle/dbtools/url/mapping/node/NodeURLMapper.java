/*
 * Turns NodeMapper results into URL mappings: map returns the general mapping when the matched
 * servlet allows node mapping, and mapNodeOnly returns the node-only mapping when a NODE_ONLY
 * servlet matches by path; both return null otherwise.
 */
package oracle.dbtools.url.mapping.node;

import jakarta.inject.Inject;

import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.URLMapper;
import oracle.dbtools.url.mapping.URLMapping;

@Provides(NodeURLMapper.class)
public class NodeURLMapper implements URLMapper {
    private final NodeURLMapping mapping;
    private final NodeMapper nodeMapper;
    private final NodeURLMapping nodeOnlyMapping;

    @Inject
    NodeURLMapper(NodeMapper nodeMapper) {
        this.nodeMapper = nodeMapper;
        // Both mappings are built once and reused for every request; only the second adds
        // node-only services.
        this.mapping = new NodeURLMapping(nodeMapper, false);
        this.nodeOnlyMapping = new NodeURLMapping(nodeMapper, true);
    }

    @Override
    public URLMapping map(ServletRequest request) {
        if (mapping.mapper().matches(request)) {
            return mapping;
        }
        return null;
    }

    public URLMapping mapNodeOnly(ServletRequest request) {
        return nodeMapper.matchesNodeOnly(request) ? nodeOnlyMapping : null;
    }
}
