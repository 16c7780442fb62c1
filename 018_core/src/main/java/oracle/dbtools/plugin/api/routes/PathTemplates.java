/*
 * Lookup that a servlet uses to learn which of its declared path templates a request matched.
 */
package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells a servlet which of its path templates the request matched.
 */
public interface PathTemplates {
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
