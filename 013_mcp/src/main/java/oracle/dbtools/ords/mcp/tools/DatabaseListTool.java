/*
 * Lists each pool the caller is authorized for under McpPoolCatalog's scope or role rule, as a
 * JSON array sorted by pool name. The pools are read from disk on each call.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;

import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@code database_list}: the pools that the caller may use, with their {@code db.description}.
 */
@Provides
public class DatabaseListTool implements McpTool {
    private final McpPoolCatalog catalog;

    @Inject
    DatabaseListTool(McpPoolCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    public String name() {
        return "database_list";
    }

    @Override
    public String description() {
        return "Lists the databases that the other tools can use, by the name to give as their database argument.";
    }

    @Override
    public JsonObject inputSchema() {
        // Declares no database argument, because this tool spans all pools; only model is
        // declared.
        return McpTool.schema(false);
    }

    @Override
    public boolean readOnly() {
        return true;
    }

    @Override
    public String call(Call call) {
        JsonArrayBuilder list = Json.createArrayBuilder();
        try {
            for (McpPoolCatalog.Pool pool : catalog.pools().values()) {
                // A caller authorized for no pool, or a call with no request, gets [].
                if (catalog.authorized(call.request(), pool)) {
                    String description = pool.description();
                    list.add(Json.createObjectBuilder().add("database", pool.name()).add("description",
                            description == null ? "" : description));
                }
            }
        } catch (IOException e) {
            // The unchecked wrapper lets the I/O failure pass through call, which declares only
            // SQLException; McpRequestHandler turns it into an error result.
            throw new UncheckedIOException(e);
        }
        return list.build().toString();
    }
}
