/*
 * Checks JSONDataValueMarshalHandler writing database values through a JSONFormatter into a
 * StringWriter. A record becomes an object in which the upper-case names ENAME and ACTIVE come out
 * lower-cased while Doc keeps its case. Text of a JSON-encoded type is inlined as JSON, not
 * quoted. A geometry value whose STRUCT gives no connection fails with a keyed
 * JSONInlineMarshalException.
 */
package oracle.dbtools.json.marshal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.StructureType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.oracle.sql.BOOLEAN;
import oracle.sql.STRUCT;

class JSONDataValueMarshalHandlerTest {
    private final StringWriter text = new StringWriter();
    private final JSONDataValueMarshalHandler handler = new JSONDataValueMarshalHandler(new JSONFormatter(text));

    @Test
    void writesARecordWithAliasedNamesAndInlinesJsonText() {
        DataType json = new DataType("JSON", "JSON", StructureType.PRIMITIVE, EncodeAs.JSON, null);
        // The trailing strings name the record's components; the map below supplies a value for
        // each.
        DataType record = new DataType("EMP", "EMP", StructureType.RECORD, EncodeAs.TEXT,
                new TypeMetadata(null, "HR", "EMP"), "ENAME", "Doc", "ACTIVE");
        Map<String, DataValue> components = new LinkedHashMap<>();
        components.put("ENAME", new DataType("VARCHAR2", "VARCHAR2").getDataValue("KING"));
        // EncodeAs.JSON on this type puts its text in the output as the nested value, not as a
        // quoted string.
        components.put("Doc", json.getDataValue("{\"k\":[1,2]}"));
        components.put("ACTIVE", new BOOLEAN("BOOLEAN").getDataValue("TRUE"));
        handler.marshal(record.getDataValue(components));
        // ENAME and ACTIVE are lower-cased, Doc keeps its case, and the BOOLEAN value becomes the
        // JSON literal true.
        assertEquals("{\"ename\":\"KING\",\"Doc\":{\"k\":[1,2]},\"active\":true}", text.toString());
    }

    @Test
    void aGeometryThatCannotBeLoadedIsReportedWithItsHint() {
        DataType geometry = new DataType("SDO_GEOMETRY", "SDO_GEOMETRY", StructureType.RECORD, EncodeAs.TEXT,
                new TypeMetadata(null, "MDSYS", "SDO_GEOMETRY"));
        DataType row = new DataType("ROW", "ROW", StructureType.RECORD, EncodeAs.TEXT, new TypeMetadata(null), "GEOM");
        // An anonymous STRUCT whose getConnection returns null.
        DataValue value = row.getDataValue(Map.of("GEOM", geometry.getDataValue(new STRUCT() {
            @Override
            public Connection getConnection() {
                return null;
            }
        })));
        // The message begins with the error key and then the cause's message, as
        // JSONInlineMarshalException formats it.
        JSONInlineMarshalException e = assertThrows(JSONInlineMarshalException.class, () -> handler.marshal(value));
        // Only the key and the start of the cause's message are asserted.
        assertTrue(e.getMessage().startsWith("invalid_sdo_geometry_error: SDO_GEOMETRY Filter query"), e.getMessage());
    }
}
