/*
 * Fixes the set of callable tools once, at construction, and answers lookups by name.
 */
package oracle.dbtools.ords.mcp.tools;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The MCP server's tools by name.
 */
public final class McpToolRegistry {
    private final Map<String, McpTool> tools;

    private McpToolRegistry(Map<String, McpTool> tools) {
        this.tools = tools;
    }

    public static McpToolRegistry of(Collection<McpTool> tools) {
        // Unavailable tools are dropped, and for a duplicate name the first tool wins.
        // LinkedHashMap keeps the input order for tools/list.
        return new McpToolRegistry(tools.stream().filter(McpTool::available)
                .collect(Collectors.toMap(McpTool::name, t -> t, (a, b) -> a, LinkedHashMap::new)));
    }

    public List<McpTool> toolsList() {
        // Returns an unmodifiable copy, so callers cannot change the registry.
        return List.copyOf(tools.values());
    }

    /** the tool of that name, or null */
    public McpTool tool(String name) {
        return name == null ? null : tools.get(name);
    }
}
