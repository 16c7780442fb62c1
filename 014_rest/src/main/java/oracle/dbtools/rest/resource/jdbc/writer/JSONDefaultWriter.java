/*
 * Acts as the last-resort writer for item values, accepting every value so the item writer's chain
 * always ends in output.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;

import oracle.dbtools.json.JSONReaderImpl;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.sql.VECTOR;

/**
 * Writes plain values: null, numbers, booleans, vectors as the array of their text, anything else
 * as its text.
 */
public class JSONDefaultWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

    public JSONDefaultWriter(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportedValue(Object value) {
        return true;
    }

    @Override
    public void writeValue(Object value) throws SQLException {
        JSONWriter json = getContext().getJSONWriter();
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Number) {
            // Going through toString keeps the decimal text: a Double 0.1 becomes BigDecimal 0.1,
            // not the binary expansion that new BigDecimal(double) would give.
            json.value(new BigDecimal(value.toString()));
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof VECTOR) {
            // The vector's text is parsed as JSON and its tokens appended to the output as they
            // are read; an IOException from the reader is rethrown as SQLException, the only
            // checked exception writeValue declares.
            try (JSONReader r = new JSONReaderImpl(new StringReader(((VECTOR) value).stringValue()))) {
                while (r.hasNext()) {
                    json.append(r.next());
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        } else {
            json.value(value.toString());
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
