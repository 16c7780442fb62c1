/*
 * Checks that the item writer taken from a Context turns values into JSON text on one
 * StringWriter. An Oracle JSON value keeps its own structure, while data values, a plain object
 * and null each become an array element.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.oracle.sql.NumericDatum;
import oracle.dbtools.rest.resource.jdbc.writer.JSONItemWriterPlugin.Context;
import oracle.sql.json.OracleJsonFactory;

class JSONItemWriterTest {
    private final StringWriter text = new StringWriter();
    /**
     * JUnit makes a fresh instance for each test, so each test starts with an empty text and reads
     * the whole of it at the end.
     */
    private final Context context = new Context(new JSONFormatter(text), ConfigurationMap.empty());

    @Test
    void writesOracleJsonValuesAsJson() throws Exception {
        // The parsed value holds a decimal, a string, a boolean, a null and an empty object, and
        // the assertion expects the same text back, so nothing is reordered or dropped.
        Object value = new OracleJsonFactory()
                .createJsonTextValue(new StringReader("{\"a\":[1.5,\"x\",true,null],\"b\":{}}"));
        context.getItemWriter().writeValue(value);
        assertEquals("{\"a\":[1.5,\"x\",true,null],\"b\":{}}", text.toString());
    }

    @Test
    void writesDataValuesThroughTheMarshalHandlerAndPlainValuesAsThemselves() throws Exception {
        JSONItemWriterPlugin items = context.getItemWriter();
        // writeValue writes elements into the array opened here, and endArray must close it before
        // the text is read.
        context.getJSONWriter().startArray();
        items.writeValue(new NumericDatum("NUMBER").getDataValue(42));
        items.writeValue(new DataType("VARCHAR2(5)", "VARCHAR2").getDataValue("abc"));
        // The RAW bytes 1, 2, 3 come out as the quoted base64 text AQID.
        items.writeValue(new DataType("RAW(3)", "RAW").getDataValue(new byte[] { 1, 2, 3 }));
        // A list that is not a data value is written as the quoted text of its toString, [plain],
        // not as a JSON array.
        items.writeValue(List.of("plain"));
        items.writeValue(null);
        context.getJSONWriter().endArray();
        assertEquals("[42,\"abc\",\"AQID\",\"[plain]\",null]", text.toString());
    }
}
