/*
 * Writes database data values as JSON through a JSONWriter and is passed as the handler to
 * DataValue.marshal. For each value it first tries custom handling: JSON-encoded columns and MDSYS
 * spatial objects are turned into JSON text, re-read as tokens and appended inline. Everything
 * else falls back to value.marshal(this, name) and the start, body and end callbacks below.
 * startDataValue opens an array or object for TABLE and RECORD types and pushes an alias map for
 * the type's component names. endDataValue closes the container and pops that map, so a property
 * name is looked up in the map of the enclosing value.
 */
package oracle.dbtools.json.marshal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.util.Map;
import java.util.Stack;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.json.JSONReaderImpl;
import oracle.dbtools.json.JSONSettings;
import oracle.dbtools.json.JSONTokenImpl;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.StructureType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.oracle.sql.BOOLEAN;
import oracle.dbtools.raptor.datatypes.oracle.sql.NumericDatum;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.util.encoding.BASE64Encoding;
import oracle.dbtools.util.encoding.EncodingException;
import oracle.dbtools.util.encoding.EncodingFactory;
import oracle.dbtools.util.encoding.EncodingType;
import oracle.dbtools.util.encoding.MimeType;
import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.rest.SdoGeorJSON;
import oracle.sql.STRUCT;
import oracle.sql.json.OracleJsonValue;

import org.xml.sax.SAXException;

public class JSONDataValueMarshalHandler implements DataValueMarshalHandler
{
  /**
   * Spatial rendering applies only to object types owned by this schema that have one of the two
   * names below.
   */
  private static final String SPATIAL_OWNER = "MDSYS";

  private static final String GEOMETRY_TYPE = "SDO_GEOMETRY";
  private static final String GEORASTER_TYPE = "SDO_GEORASTER";

  /**
   * Holds one alias map per open data value; the top map belongs to the value whose components are
   * being written.
   */
  private final Stack<Map<String,String>> aliasingStack;
  private final JSONWriter json;

  private final JSONSettings.SDORendering sdoRendering;

  private static final String SDO_GEO_ACTION_MESSAGE = "Filter query or view with '%s.ST_IsValid() = 1' to avoid invalid values.";
  
  public JSONDataValueMarshalHandler(JSONWriter json)
  {
    this(json, null);
  }

  public JSONDataValueMarshalHandler(JSONWriter json, JSONSettings.SDORendering sdoRendering)
  {
    this.json = json;
    this.aliasingStack = new Stack<Map<String,String>>();
    // The one-argument constructor passes null here and leaves the choice to normalize.
    this.sdoRendering = JSONSettings.SDORendering.normalize(sdoRendering);
  }

  @Override
  public void marshal(DataValue value, String name)
  {
    // The name is written only when an alias exists for it. getAlias peeks the stack, so a named
    // value needs an enclosing startDataValue; an empty Stack throws EmptyStackException.
    if (name != null) {
      String propName = filterName(name);
      String alias = getAlias(propName);
      if (alias != null) {
        json.propertyName(alias);
      }
    }
    // Custom handling runs after the property name is written, so both paths write the value
    // directly after it.
    if (!customMarshal(value, name)) {
      value.marshal(this, name);
    }
  }

  @Override
  public final void marshal(DataValue value)
  {
    value.marshal(this);
  }
  @Override
  public StringType getStringType()
  {
    return StringType.REST;
  }

  /**
   * Hook for subclasses to change a name before alias lookup. Here it returns the name unchanged.
   */
  protected String filterName(String name)
  {
    return name;
  }

  /**
   * A null value writes JSON null instead of brackets, but the alias map is still pushed so that
   * the pop in endDataValue stays balanced. Structure types other than TABLE and RECORD write
   * nothing here.
   */
  public void startDataValue(DataType datatype, String name, boolean isNull, Map<String,Object> propertyMap)
  {
    if (!isNull) {
      switch (getStructureType(datatype)) {
      case TABLE:
        {
          json.startArray();
          break;
        }
      case RECORD:
        json.startObject();
      }

    }
    else
    {
      json.nullValue();
    }
    aliasingStack.push(AliasingGenerator.ALIASINGGENERATOR.generateNameAliasings(AliasingGenerator.NAME2ALIASING, datatype.getComponentNames()));
  }

  public void startDataValue(DataType datatype, String name, boolean isNull)
  {
    startDataValue(datatype, name, isNull, null);

  }

  @Override
  public void bodyDataValue(DataType datatype, String name, String text)
  {
    // Numeric text is written as a JSON number and boolean text as true or false. Boolean.valueOf
    // is true only for "true" in any case, so "TRUE" gives true and "Y" gives false. Other types
    // stay strings.
    if ((datatype instanceof NumericDatum)) {
      json.value(new BigDecimal(text));
    } else if ((datatype instanceof BOOLEAN)) {
      json.value(Boolean.valueOf(text));
    } else {
      json.value(text);
    }
  }

  @Override
  public void bodyDataValue(DataType datatype, String name, Readable text)
  {
    json.value(text);
  }
  
  @Override
  public void bodyDataValue(DataType datatype, String name, InputStream bytes)
  {
    // Binary content is Base64-encoded into memory and written as one JSON string.
    BASE64Encoding b64Enc = (BASE64Encoding)EncodingFactory.getEncoder(EncodingType.ENCODING_BASE64, MimeType.MIME_TEXT);
    StringWriter text = new StringWriter();
    BufferedWriter writer = new BufferedWriter(text, 2400);
    try
    {
      b64Enc.encode(bytes, writer);
    }
    catch (EncodingException e)
    {
      throw new DataTypeMarshallingException(name, datatype, e);
    }
    catch (IOException e) {
      // An IOException whose cause is a SAXException is reported with that SAX cause.
      throw new DataTypeMarshallingException(name, datatype, (e.getCause() instanceof SAXException) ? e.getCause() : e);
    }
    
    try {
      // The BufferedWriter holds up to 2400 characters, so without this flush the end of the
      // encoded text would be missing from the StringWriter.
      writer.flush();
    } catch (IOException e) {
      throw new DataTypeMarshallingException(name, datatype, e);
    }
    
    json.value(text.toString());
  }
  
  @Deprecated
  @Override
  public void bodyDataValue(DataType datatype, String name, char[] ch, int start, int length)
  {
    // Wraps the range in a CharBuffer, which is Readable, so the Readable overload writes it.
    bodyDataValue(datatype, name, CharBuffer.wrap(ch, start, length));
  }

  public void endDataValue(DataType datatype, String name, boolean isNull)
  {
    if (!isNull) {
      switch (getStructureType(datatype)) {
      case RECORD: 
        json.endObject();
        break;
      case TABLE: 
        json.endArray();
      }
    }
    // Popped for null values too, to match the unconditional push in startDataValue.
    this.aliasingStack.pop();
  }

  /**
   * Returns true when the value was fully written here and false to let the value marshal itself.
   * Null values always return false.
   */
  private boolean customMarshal(DataValue value, String name)
  {
    String type_name;
    if ((value == null) || (value.isNull())) {
      return false;
    }
    DataType datatype = value.getDataType();
	try
	{
	    // A JSON-encoded primitive holds JSON text. It is re-tokenized so it nests as JSON instead
	    // of being written as a quoted string. Structured JSON values arrive as OracleJsonValue
	    // and go through the typed overload.
	    if (datatype.getEncodeAs() == EncodeAs.JSON) {
	      if (datatype.getStructureType() == StructureType.PRIMITIVE)
	      {
	        String snippet = value.getStringValue().toString();

	        inlineStringAsJSON(snippet);

	        return true;
	      }

	      OracleJsonValue jsonValue = (OracleJsonValue)value.getTypedValue(ValueType.DEFAULT);
	      customMarshal(jsonValue, name);
	      return true;
	    }
	
	    if (datatype.getStructureType() == StructureType.PRIMITIVE) {
	      return false;
	    }

	    TypeMetadata metadata = datatype.getTypeMetadata();
	    String type_owner = metadata.get_type_owner();
	    type_name = metadata.get_type_name();

	    // Only the two MDSYS types below are handled; other object types fall back to default
	    // marshalling.
	    if (!SPATIAL_OWNER.equals(type_owner)) {
	      return false;
	    }

	    if (GEOMETRY_TYPE.equals(type_name)) {
	      try {

	        STRUCT struct = (STRUCT)value.getTypedValue(ValueType.DATUM);

	        // SDOJSON and GEOJSON both load a JGeometry but write different formats. Any other
	        // setting writes the struct's string form as a JSON string.
	        switch (sdoRendering) {
	          case SDOJSON:
	            JGeometry geometry = JGeometry.load(struct);
	            String snippet = SdoGeomJSON.toSdoGeomJson(geometry, new Rsid(geometry.getSRID()));
	            inlineStringAsJSON(snippet);
	            
	            return true;
	          case GEOJSON:
	            geometry = JGeometry.load(struct);
	            snippet = geometry.toGeoJson();
	            inlineStringAsJSON(snippet);
	            
	            return true;
	          default: 
	            this.json.value(DataTypesUtil.stringValue(struct, struct.getConnection(), Integer.MAX_VALUE));
	        }
	        return true;
	      }catch(Exception e)
	      {
	    	  throw new JSONInlineMarshalException("invalid_sdo_geometry_error", e, SDO_GEO_ACTION_MESSAGE);
	      }
	    }
	    if (GEORASTER_TYPE.equals(type_name)) {
	        try {

	          STRUCT struct = (STRUCT)value.getTypedValue(ValueType.DATUM);

	          // Georaster has a single JSON form, so both JSON settings share it.
	          switch (sdoRendering) {
	            case SDOJSON:
	            case GEOJSON:
	              JGeoRaster raster = new JGeoRaster(struct);
	              String snippet = SdoGeorJSON.toGeorJson(raster);
	              inlineStringAsJSON(snippet);
	              break;
	            default: 
	              this.json.value(DataTypesUtil.stringValue(struct, struct.getConnection(), Integer.MAX_VALUE));
	          }
	          return true;
	        }catch(Exception e)
	        {
	      	  throw new JSONInlineMarshalException("invalid_sdo_georaster_error", e, SDO_GEO_ACTION_MESSAGE);
	        }
	      }

	    return false;
	}catch(Exception e)
	{
		// Exceptions already wrapped by the spatial branches pass through unchanged instead of
		// being wrapped a second time.
		if (e instanceof JSONInlineMarshalException) {
			throw (JSONInlineMarshalException)e;
		}
		throw new JSONInlineMarshalException("json_marsalling_error", e);
	}
  }

  /**
   * Parses a JSON snippet and appends each token to the writer in order, so the snippet's
   * structure becomes part of the surrounding document. The reader is closed by
   * try-with-resources.
   */
  private void inlineStringAsJSON(String snippet)
  {
    try (JSONReader jr = new JSONReaderImpl(new StringReader(snippet));) {
      while (jr.hasNext()) {
        JSONToken token = jr.next();

        this.json.append(token);
      }
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Writes an Oracle JSON value as tokens. Arrays and objects are serialized and then re-parsed.
   * Scalars map to the matching token, while binary, date, interval and timestamp values are
   * written as strings from their getString text.
   */
  public void customMarshal(OracleJsonValue jsonValue, String name)
  {
    switch (jsonValue.getOracleJsonType())
    {
    case ARRAY: 
    case OBJECT: 
      String snippet = jsonValue.toString();
      JSONReader jr = new JSONReaderImpl(new StringReader(snippet));
      while (jr.hasNext()) {
        JSONToken token = jr.next();
        this.json.append(token);
      }
      break;
    case STRING: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonString().getString()));
      break;
    case TRUE: 
      this.json.append(JSONTokenImpl.trueValue());
      break;
    case FALSE: 
      this.json.append(JSONTokenImpl.falseValue());
      break;
    case NULL: 
      this.json.append(JSONTokenImpl.nullValue());
      break;
    case DECIMAL: 
      this.json.append(JSONTokenImpl.numericValue(jsonValue.asJsonDecimal().bigDecimalValue()));
      break;
    case DOUBLE: 
      this.json.append(JSONTokenImpl.numericValue(jsonValue.asJsonDouble().doubleValue()));
      break;
    case FLOAT: 
      this.json.append(JSONTokenImpl.numericValue(jsonValue.asJsonFloat().floatValue()));
      break;
    case BINARY: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonBinary().getString()));
      break;
    case DATE: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonDate().getString()));
      break;
    case INTERVALDS: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonIntervalDS().getString()));
      break;
    case INTERVALYM: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonIntervalYM().getString()));
      break;
    case TIMESTAMP: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonTimestamp().getString()));
      break;
    case TIMESTAMPTZ: 
      this.json.append(JSONTokenImpl.stringValue(jsonValue.asJsonTimestampTZ().getString()));
      break;
    case VECTOR:
      // Vectors are re-parsed from their text form, the same way as containers.
      inlineStringAsJSON(jsonValue.toString());
    }

  }

  /**
   * Returns null for a null datatype.
   */
  public StructureType getStructureType(DataType datatype)
  {
    if (datatype != null) {
      return datatype.getStructureType();
    }
    return null;
  }

  /**
   * Looks up the alias in the innermost open value's map. When the result is null, marshal writes
   * no property name.
   */
  private String getAlias(String name)
  {
    Map<String,String> aliasings = this.aliasingStack.peek();
    return AliasingGenerator.getAlias(aliasings, name);
  }
}
