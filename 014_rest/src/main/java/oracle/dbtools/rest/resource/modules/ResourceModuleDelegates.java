/*
 * Reads resource module XML files from the class path into a route pattern set, where each
 * template's pattern carries its handler sources keyed by upper-case HTTP method. The parsed set
 * is cached in a static map shared by every instance, keyed by the resource names. Each call to
 * using pairs that cached set with this instance's own connection and log in a new
 * ResourceModuleDelegate.
 */
package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Resource modules defined in XML resources of the class path, served over the request's
 * connection. A module file reads:
 *
 * <pre>
 * &lt;module name="..." uri-prefix="/base/path/"&gt;
 *   &lt;template uri-template=":id/items"&gt;
 *     &lt;handler method="GET"&gt;PL/SQL block with named binds&lt;/handler&gt;
 *   &lt;/template&gt;
 * &lt;/module&gt;
 * </pre>
 *
 * See {@link ResourceModuleDelegate} for the binds a handler gets.
 */
@Provides
public class ResourceModuleDelegates {
    /**
     * The cache lives for the whole class loader and is never emptied, so later changes to a
     * resource are not seen under a key that is already loaded.
     */
    private static final Map<String, RoutePatternSet<ResourceModuleDelegate.Handlers>> LOADED = new ConcurrentHashMap<>();

    private final Connection conn;
    private final Log log;
    private final RoutePatterns routes;

    @Inject
    ResourceModuleDelegates(Connection conn, Log log, RoutePatterns routes) {
        this.conn = conn;
        this.log = log;
        this.routes = routes;
    }

    /**
     * A delegate serving the templates of the given module resources; a resource that is missing
     * or not a well-formed module fails.
     */
    public ResourceModuleDelegate using(String... resources) throws IOException {
        // The key is the names in their given order, so using("a.xml", "b.xml") caches under
        // "a.xml\nb.xml", and the reverse order loads a separate entry.
        String key = String.join("\n", resources);
        RoutePatternSet<ResourceModuleDelegate.Handlers> templates = LOADED.get(key);
        if (templates == null) {
            templates = load(resources);
            LOADED.put(key, templates);
        }
        return new ResourceModuleDelegate(conn, log, templates);
    }

    private RoutePatternSet<ResourceModuleDelegate.Handlers> load(String[] resources) throws IOException {
        RoutePatternSet.Builder<ResourceModuleDelegate.Handlers> templates = routes.patternSet(ResourceModuleDelegate.Handlers.class);
        for (String resource : resources) {
            Element module = read(resource).getDocumentElement();
            // A missing uri-prefix attribute reads as "", leaving the template's own pattern.
            String prefix = module.getAttribute("uri-prefix");
            // getElementsByTagName searches at any depth, so templates nested anywhere under the
            // module are included.
            NodeList templateNodes = module.getElementsByTagName("template");
            for (int i = 0; i < templateNodes.getLength(); i++) {
                Element template = (Element) templateNodes.item(i);
                // The prefix and template are joined with no separator added: "/base/path/" plus
                // ":id/items" gives "/base/path/:id/items". The prefix therefore needs its own
                // trailing slash.
                RoutePattern pattern = routes.routePattern(prefix + template.getAttribute("uri-template"));
                ResourceModuleDelegate.Handlers handlers = new ResourceModuleDelegate.Handlers(pattern);
                NodeList handlerNodes = template.getElementsByTagName("handler");
                for (int j = 0; j < handlerNodes.getLength(); j++) {
                    Element handler = (Element) handlerNodes.item(j);
                    // The method is upper-cased, so "get" and "GET" give the same key, and the
                    // PL/SQL text is stripped of surrounding whitespace.
                    handlers.put(handler.getAttribute("method").toUpperCase(), handler.getTextContent().strip());
                }
                templates.add(pattern, handlers);
            }
        }
        return templates.build();
    }

    private static Document read(String resource) throws IOException {
        // The name is resolved from the class loader's root, so it has no leading slash.
        try (InputStream in = ResourceModuleDelegates.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException(resource);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes parsing fail, and no external DTD may be fetched.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            return factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup and parse errors surface as an IOException that names the resource,
            // matching the contract of using.
            throw new IOException(resource + ": " + e.getMessage(), e);
        }
    }
}
