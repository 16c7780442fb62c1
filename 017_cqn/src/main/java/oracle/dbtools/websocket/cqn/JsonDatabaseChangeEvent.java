/*
 * Presents a JSON object as a driver change event by answering each description getter from the
 * object's nested arrays. Query, table and row descriptions are built anew on each call from the
 * same JSON rather than stored. The shared array helper turns one JSON array into a typed array of
 * descriptions.
 */
package oracle.dbtools.websocket.cqn;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import oracle.jdbc.dcn.DatabaseChangeEvent;
import oracle.jdbc.dcn.QueryChangeDescription;
import oracle.jdbc.dcn.RowChangeDescription;
import oracle.jdbc.dcn.TableChangeDescription;
import oracle.sql.ROWID;

/**
 * A change notification read from the JSON payload of a queued message:
 * {@code {"queryChanges":[{"tableChanges":[{"tableName":"T","rowChanges":[{"rowid":"…","operations":["INSERT"]}]}]}]}}.
 * A missing array reads as null, as the driver's descriptions do for an event without them.
 */
class JsonDatabaseChangeEvent extends DatabaseChangeEvent {
    private final JsonObject event;

    JsonDatabaseChangeEvent(JsonObject event) {
        // The JSON object is also what the superclass constructor receives.
        super(event);
        this.event = event;
    }

    @Override
    public QueryChangeDescription[] getQueryChangeDescription() {
        // Each query description comes from a lambda that reads its tableChanges array only when
        // that description is asked for its tables.
        return array(event, "queryChanges", QueryChangeDescription[]::new,
                query -> () -> array(query, "tableChanges", TableChangeDescription[]::new, JsonDatabaseChangeEvent::table));
    }

    private static TableChangeDescription table(JsonObject table) {
        return new TableChangeDescription() {
            @Override
            public String getTableName() {
                // getString throws when tableName is missing or is not a string.
                return table.getString("tableName");
            }

            @Override
            public RowChangeDescription[] getRowChangeDescription() {
                return array(table, "rowChanges", RowChangeDescription[]::new, JsonDatabaseChangeEvent::row);
            }
        };
    }

    private static RowChangeDescription row(JsonObject row) {
        return new RowChangeDescription() {
            @Override
            public ROWID getRowid() {
                // A new ROWID is built from the rowid text on every call.
                return new ROWID(row.getString("rowid"));
            }

            @Override
            public Set<RowOperation> getRowOperations() {
                // A LinkedHashSet keeps the operations in JSON order and drops repeats, so
                // ["INSERT","UPDATE","INSERT"] gives INSERT, UPDATE.
                Set<RowOperation> operations = new LinkedHashSet<>();
                for (JsonString operation : row.getJsonArray("operations").getValuesAs(JsonString.class)) {
                    // valueOf needs the exact constant name, so a lower-case "insert" fails with
                    // IllegalArgumentException.
                    operations.add(RowOperation.valueOf(operation.getString()));
                }
                return operations;
            }
        };
    }

    private static <T> T[] array(JsonObject object, String key, IntFunction<T[]> newArray,
            Function<JsonObject, T> description) {
        JsonArray items = object.getJsonArray(key);
        // A missing key gives null rather than an empty array, so callers can tell an absent array
        // from an empty one.
        if (items == null) {
            return null;
        }
        // The typed array is sized to the element count: two tableChanges give a
        // TableChangeDescription array of length 2.
        T[] result = newArray.apply(items.size());
        for (int i = 0; i < result.length; i++) {
            // getJsonObject casts each element, so an entry that is not an object fails.
            result[i] = description.apply(items.getJsonObject(i));
        }
        return result;
    }
}
