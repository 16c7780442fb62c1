/*
 * Writes database DataValue items as JSON within the item-writer plugin scheme. isSupportedValue
 * accepts DataValues that are supported, or whose typed value is an Oracle vector or Oracle JSON
 * value. writeValue sends cursors, vectors and Oracle JSON values back to the context's item
 * writer as raw typed values. It marshals everything else through a handler bound to the context's
 * JSON writer.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.json.JSONSettings;
import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonVector;

public class JSONDataValueWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

	/**
	 * Bound to the context's JSON writer and to the SDO rendering setting read from the
	 * configuration.
	 */
	private final JSONDataValueMarshalHandler dvMarshal;

	public JSONDataValueWriter(Context context) {
		super(context);
		this.dvMarshal = new JSONDataValueMarshalHandler(context.getJSONWriter(),JSONSettings.SDORendering
				.from(context.getDependencies().conf));
	}

	@Override
	public boolean isSupportedValue(Object value) {
		// An unsupported DataValue still passes when it wraps a VECTOR, so a vector column is
		// accepted even though isSupported() returns false for it.
		return value instanceof DataValue && (((DataValue) value).isSupported() || isVectorTypedValue((DataValue)value) || isJsonValueTypedValue((DataValue)value));
	}

	@Override
	public void writeValue(Object value) throws SQLException {
		writeValue((DataValue) value);
	}

	private void writeValue(DataValue value) throws SQLException {
		// Cursors are matched by data type rather than by typed value, and this check comes first,
		// so a cursor is never marshalled.
		if(value != null && value.getDataType() instanceof CURSOR) {
			getContext().getItemWriter().writeValue(value.getTypedValue());
		} else if(value != null && (value.getTypedValue() instanceof VECTOR || value.getTypedValue() instanceof OracleJsonValue)) {
			getContext().getItemWriter().writeValue(value.getTypedValue());
		} else {
			// A null value also lands here and is passed to the marshaller as is.
			dvMarshal.marshal(value);
		}
	}
	
	private boolean isVectorTypedValue(DataValue value) {
		return value.getTypedValue() instanceof VECTOR;
	}
	
	private boolean isJsonValueTypedValue(DataValue value) {
		return value.getTypedValue() instanceof OracleJsonValue || value.getTypedValue() instanceof OracleJsonVector;
	}

	@Override
	public boolean isSupportedHyperlinkValue(Object value) {
		// Data values are never rendered as hyperlinks.
		return false;
	}

	@Override
	public String getHyperlinkValue(Object value) {
		return null;
	}

	private String getStringValue(Object value) {
		if(value instanceof DataValue && ((DataValue)value).isSupported()) {
			StringValue sv = ((DataValue)value).getStringValue();
			if (!sv.isNull()) {
				return sv.toString();
			}
		}
		return null;
	}

}
