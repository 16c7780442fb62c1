/*
 * Dispatches each value along a fixed chain of writer plugins that all share one Context.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.List;

/**
 * Hands each value to the first plugin that supports it: data values, then Oracle JSON values,
 * then plain values.
 */
final class JSONItemWriter implements JSONItemWriterPlugin {
    private final List<JSONItemWriterPlugin> plugins;

    JSONItemWriter(Context context) {
        // Order matters: JSONDefaultWriter supports every value, so it must stay last or plugins
        // after it would never be asked.
        plugins = List.of(new JSONDataValueWriter(context), new OracleJsonValueWriter(context),
                new JSONDefaultWriter(context));
    }

    @Override
    public boolean isSupportedValue(Object value) {
        return true;
    }

    @Override
    public void writeValue(Object value) throws SQLException {
        // Only the first supporting plugin writes; later ones are not consulted.
        for (JSONItemWriterPlugin plugin : plugins) {
            if (plugin.isSupportedValue(value)) {
                plugin.writeValue(value);
                return;
            }
        }
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
        return false;
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return null;
    }
}
