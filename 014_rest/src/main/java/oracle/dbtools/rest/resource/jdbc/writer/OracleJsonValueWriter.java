/*
 * Renders OracleJsonValue trees as JSON tokens. writeValue ignores anything that is not an
 * OracleJsonValue. writeOracleJsonValue walks the value recursively, wrapping objects and arrays
 * in start and end markers and emitting scalars as tokens. Binary values and date, time and
 * interval values are written as their string forms. Vectors are handed to a JSONDefaultWriter
 * built on the same context.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.json.JSONTokenImpl;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonVector;

/**
 * A JSON writer for {@link OracleJsonValue} objects.
 * 
 */
public class OracleJsonValueWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

    /**
     * Renders the VECTOR carried by a JSON vector node.
     */
    private final JSONDefaultWriter vectorWriter;
    
	public OracleJsonValueWriter(Context context) {
		super(context);
		this.vectorWriter = new JSONDefaultWriter(context);
	}

	@Override
	public boolean isSupportedValue(Object value) {
		if(value instanceof OracleJsonValue) {
			return true;
		}
		return false;
	}

	@Override
	public void writeValue(Object value) throws SQLException {
		// Unsupported values produce no output at all rather than an error.
		if(!isSupportedValue(value)) {
			return;
		}
		writeOracleJsonValue((OracleJsonValue)value);
	}

	/**
	 * Writes the value to the JSON writer, recursing into objects and arrays.
	 * 
	 * @param value
	 * @throws SQLException
	 */
	private void writeOracleJsonValue(OracleJsonValue value) throws SQLException {
		// Reached through recursion as well, so a null reference inside an object or array is
		// written as JSON null.
		if(value == null) {
			getContext().getJSONWriter().nullValue();
			return;
		}
		
		switch (value.getOracleJsonType()) {
		case OBJECT:
		    OracleJsonObject object = value.asJsonObject();
            getContext().getJSONWriter().startObject();
            // Properties are written in the order the object's entrySet iterates them.
            for(Map.Entry<String, OracleJsonValue> property: object.entrySet()) {
                getContext().getJSONWriter().propertyName(property.getKey());
                writeOracleJsonValue(property.getValue());
            }
            getContext().getJSONWriter().endObject();
            break;
		case ARRAY:
            OracleJsonArray array = value.asJsonArray();
            getContext().getJSONWriter().startArray();
            for(OracleJsonValue element: array) {
                writeOracleJsonValue(element);
            }
            getContext().getJSONWriter().endArray();
            break;
        case VECTOR:
            OracleJsonVector vector = value.asJsonVector();
            vectorWriter.writeValue(vector.getVECTOR());
            break;
		case FLOAT:
            // Float.toString gives the shortest decimal for the float, so 0.1f becomes exactly
            // 0.1. Widening the float to a double would instead give 0.10000000149011612.
            float floatValue = value.asJsonFloat().floatValue();
            getContext().getJSONWriter().append(JSONTokenImpl.numericValue(new BigDecimal(Float.toString(floatValue))));
            break;
		case STRING:
            getContext().getJSONWriter().append(JSONTokenImpl.stringValue(value.asJsonString().getString()));
            break;
        case TRUE:
            getContext().getJSONWriter().append(JSONTokenImpl.trueValue());
            break;
        case FALSE:
            getContext().getJSONWriter().append(JSONTokenImpl.falseValue());
            break;
        // A JSON NULL node appends a null token, while a null Java reference calls nullValue() on
        // the writer.
        case NULL:
            getContext().getJSONWriter().append(JSONTokenImpl.nullValue());
            break;
        case DECIMAL:
            // The BigDecimal is passed on unchanged, so no precision is lost.
            getContext().getJSONWriter().append(JSONTokenImpl.numericValue(value.asJsonDecimal().bigDecimalValue()));
            break;
        case DOUBLE:
            getContext().getJSONWriter().append(JSONTokenImpl.numericValue(value.asJsonDouble().doubleValue()));
            break;
		case BINARY:
			// Written as whatever string form getString returns for the binary value.
			writeString(value.asJsonBinary().getString());
			break;
		case DATE:
            writeString(value.asJsonDate().getString());
			break;
		case INTERVALDS:
            writeString(value.asJsonIntervalDS().getString());
			break;
		case INTERVALYM:
            writeString(value.asJsonIntervalYM().getString());
			break;
		case TIMESTAMP:
            writeString(value.asJsonTimestamp().getString());
			break;
		case TIMESTAMPTZ:
            writeString(value.asJsonTimestampTZ().getString());
			break;
		// Types not listed above raise IllegalArgumentException, not SQLException.
		default:
            throw new IllegalArgumentException("Unsupported Oracle JSON type: " + value.getOracleJsonType());
        }
	}
	
	private void writeString(String value) {
		getContext().getJSONWriter().append(JSONTokenImpl.stringValue(value));
	}

	@Override
	public boolean isSupportedHyperlinkValue(Object value) {
		// Oracle JSON values are never rendered as hyperlinks.
		return false;
	}

	@Override
	public String getHyperlinkValue(Object value) {
	    return null;
	}

}
