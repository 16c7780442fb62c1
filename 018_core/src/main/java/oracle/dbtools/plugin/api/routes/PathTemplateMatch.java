package oracle.dbtools.plugin.api.routes;

import java.util.Map;

/**
 * The path template that a request matched: its name, its pattern, and the values of its
 * parameters.
 */
public interface PathTemplateMatch {
    String name();

    String pattern();

    Map<String, String> parameters();
}
