/*
 * Decides whether a request belongs to a servlet that may be reached through node mapping. matches
 * asks the servlet chooser for the best dispatcher and, on a match, lets the dispatcher's own
 * policy decide or falls back to the NodeMappingSupport annotation on the servlet type.
 * matchesNodeOnly instead asks the chooser for a path match against servlets annotated NODE_ONLY.
 */
package oracle.dbtools.url.mapping.node;

import jakarta.inject.Inject;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.servlet.HasNodeMappingPolicy;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingPolicy;
import oracle.dbtools.plugin.api.http.annotations.NodeMappingSupport;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapperImpl;

/**
 * Maps requests that match ORDS servlets whose node mapping is not disallowed.
 */
@ApplicationScoped
@Provides(NodeMapper.class)
public class NodeMapper extends RequestMapperImpl {
    private final DispatchableServletsChooser servlets;

    @Inject
    NodeMapper(Log log, DispatchableServletsChooser servlets) {
        super(ANY_ROUTE);
        this.servlets = servlets;
    }

    @Override
    public boolean matches(ServletRequest request) {
        ChosenDispatcher<ServletRequest> chosen = servlets.choose(request);
        DispatchScore score = chosen.score();
        // A non-matching score means no servlet handles the path, so the request is not node
        // mapped.
        if (score.isMatch()) {
            Dispatchable<ServletRequest> dispatcher = chosen.dispatcher();
            // A dispatcher that reports its own policy takes precedence over any annotation.
            if (dispatcher instanceof HasNodeMappingPolicy policy) {
                return policy.nodeMappingAllowed();
            }
            // For annotated servlet wrappers the annotation is read from the wrapped servlet type
            // rather than from the wrapper's class.
            Class<?> type = dispatcher instanceof DispatchableServletsChooser.AnnotatedServlet annotatedServlet
                    ? annotatedServlet.type()
                    : dispatcher.getClass();
            NodeMappingSupport nodeMappingSupport = type.getAnnotation(NodeMappingSupport.class);
            if (nodeMappingSupport != null && nodeMappingSupport.value() == NodeMappingPolicy.NOT_ALLOWED) {
                return false;
            }
            // A missing annotation, or any policy other than NOT_ALLOWED such as NODE_ONLY, still
            // permits node mapping.
            return true;
        }
        return false;
    }

    boolean matchesNodeOnly(ServletRequest request) {
        return servlets.matchesByPath(request, NodeMapper::isNodeOnly);
    }

    private static boolean isNodeOnly(Class<?> type) {
        NodeMappingSupport support = type.getAnnotation(NodeMappingSupport.class);
        return support != null && support.value() == NodeMappingPolicy.NODE_ONLY;
    }
}
