/*
 * Creates TranslatableMessage instances against the MCP bundle, anchored on this class, and format
 * renders one straight to a String.
 */
package oracle.dbtools.ords.mcp;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Lookups in the MCP message bundle, {@code oracle/dbtools/ords/mcp/McpMessages.properties}.
 */
public final class McpMessages {
    private McpMessages() {
    }

    public static TranslatableMessage from(String id, Object... arguments) {
        return new TranslatableMessage(McpMessages.class, id, null, arguments);
    }

    public static String format(String id, Object... arguments) {
        return from(id, arguments).toString();
    }
}
