/*
 * Turns the column metadata of every view in a Tables set into lines of Tableau data-source XML.
 * Three public passes walk the same views and columns in the same order: addColumns emits column
 * elements, addMetadataRecords emits metadata-record blocks and createMaps emits map entries, each
 * returning its lines for the caller to place. The JDBC type of each column decides its Tableau
 * data type, role, local type and aggregation; only NUMERIC, VARCHAR, CHAR and TIMESTAMP are
 * mapped. Column, alias and view names go through escapeXml before they are placed in the XML.
 */
package oracle.analytics.tablow.connector.generate;

import java.security.SecureRandom;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Text;

/**
 * This class is the utility methods used to construct columns.
 *
 */
public class ColumnBuilder {
  
  /**
   * ColumnBuilder constructor.
   * @param tables - a list of tables to process
   */
  public ColumnBuilder(Tables tables) {
    super();
    this.tables = tables;
  }
  
  /**
   * Columns whose type getDataType does not map get an empty list from createColumn and add
   * nothing here, although addMetadataRecords and createMaps still emit lines for them.
   */
  public List<String> addColumns() {
    List<String> metadata = new ArrayList<String>();
    for(Table table : tables.getAllViews()) {
      for(ColumnMetadata record : table.getColumns()) {
        metadata.addAll(createColumn(record));
      }
    }
    return metadata;
  }
    
  public List<String> addMetadataRecords() {
    ArrayList<String> metadata = new ArrayList<String>();
    for(Table table : tables.getAllViews()) {
      for(ColumnMetadata record : table.getColumns()) {
        metadata.addAll(createMetadataRecord(record));
      }
    }
    return metadata;
  }
  
  public List<String> createMaps() {
    ArrayList<String> maps = new ArrayList<String>();
    for(Table table : tables.getAllViews()) {
      for(ColumnMetadata record : table.getColumns()) {
        // Each entry maps the bracketed column alias to [view].[column], e.g. alias A1 of view V,
        // column C gives <map key='[A1]' value='[V].[C]' />.
        maps.add(String.format(XML_MAP,escapeXml(record.getColumnAlias()),escapeXml(table.getViewName()),escapeXml(record.getColumnName())));
      }
    }
    return maps;
  }

  /**
   * CHAR columns get a padded-semantics flag after the collation, and VARCHAR columns get an
   * attributes block marking the type as varchar. Only string local types reach this method.
   */
  private void addCollation(List<String> root,ColumnMetadata metadataRecord) {
    root.add(XML_COLLATION);
    if(Types.CHAR == metadataRecord.getDataType()) {
      root.add(XML_SEMANTIC);
    } else {
      root.add(XML_ATTRIBUTES);
      root.add(XML_ATTRIBUTE);
      root.add(XML_END_ATTRIBUTES);
    }
  }

  /**
   * Splits on underscores, capitalizes the first letter of each part and lowercases the rest, then
   * joins the parts with spaces, e.g. ORDER_ID becomes Order Id. A one-letter part such as X is
   * only uppercased. Null or empty input is returned unchanged.
   */
  private String convertCaption(String text) {
    if(text == null || text.isEmpty())
      return text;
    StringBuilder sb = new StringBuilder(text.length());
    String[] parts = text.split("_");
    for(String part : parts) {
      if(part.length() > 1) {
        sb.append(part.substring(0,1).toUpperCase()).append(part.substring(1).toLowerCase());
      } else {
        sb.append(part.toUpperCase());
      }
      sb.append(" ");
    }
    return sb.toString().trim();
  }

  private void addTag(List<String> root,String name,String value) {
    root.add(String.format(TAG_FORMAT,name,escapeXml(value)));
  }
  
  /**
   * Real numbers become quantitative measures, integers and datetimes ordinal dimensions, and
   * strings nominal dimensions. A measure gets a random calculation name and a child calculation
   * element that wraps its alias in a raw SQL aggregate, so it spans three lines. Any other column
   * is one self-closing line named by its alias.
   */
  private List<String> createColumn(ColumnMetadata columnMetadata) {
    List<String> col = new ArrayList<String>();
    String dataType = getDataType(columnMetadata);
    if(dataType == null) {
      return col;
    }
    String role = DIMENSION_ROLE;
    String type = (dataType.equals(STRING_TYPE) ? NOMINAL : ORDINAL);
    if(dataType.equals(REAL_TYPE)) {
      role = MEASURE_ROLE;
      type = QUANTITATIVE;
    }
    String caption = escapeXml(convertCaption(columnMetadata.getColumnName()));
    if(role.equalsIgnoreCase(MEASURE_ROLE)) {
      col.add(String.format(XML_COLUMN_MEASURE,caption,dataType,measureName(),role,type));
      // String.format turns the %%1 in this format into a literal %1 in the formula.
      col.add(String.format(XML_COLUMN_CALCULATION,escapeXml(columnMetadata.getColumnAlias())));
      col.add(XML_END_COLUMN);
    } else {
      col.add(String.format(XML_COLUMN_CAPTION,caption,dataType,escapeXml(columnMetadata.getColumnAlias()),role,type));
    }
    return col;
  }
  
  private List<String> createMetadataRecord(ColumnMetadata metadataRecord) {
    ArrayList<String> record = new ArrayList<String>();
    record.add(XML_METADATA);
    addTag(record,REMOTE_NAME,metadataRecord.getColumnName());
    // The remote-type tag is left out for unmapped types, but the rest of the record is still
    // written.
    String value = getRemoteType(metadataRecord);
    if(value != null) {
      addTag(record,REMOTE_TYPE,value);
    }
    // The brackets are added before addTag escapes the value, so they stay literal in the output.
    addTag(record,LOCAL_NAME,"["+metadataRecord.getColumnAlias()+"]");
    addTag(record,REMOTE_ALIAS,metadataRecord.getColumnName());
    addTag(record,PARENT_NAME,"["+metadataRecord.getTableName()+"]");
    addTag(record,ORDINAL,String.valueOf(metadataRecord.getOrdinal()));
    setLocalType(record,metadataRecord);
    // Any nullable value other than exactly NO yields contains-null true.
    addTag(record,CONTAINS_NULL,metadataRecord.getNullable().equals(NO) ? FALSE : TRUE);
    addTag(record,OBJECT_ID,"["+metadataRecord.getTableGuid()+"]");
    record.add(XML_END_METADATA);
    return record;
  }  
  
  private String getRemoteType(ColumnMetadata metadataRecord) {
    if(Types.NUMERIC == metadataRecord.getDataType()) {
      return TYPE_NUMERIC;
    } else  if((Types.VARCHAR == metadataRecord.getDataType()) || (Types.CHAR == metadataRecord.getDataType())) {
      return TYPE_VARCHAR;
    } else if(Types.TIMESTAMP == metadataRecord.getDataType()) {
      return TYPE_TIMESTAMP;
    }
    return null;
  }
  
  /**
   * Builds Calculation_ followed by 20 random decimal digits, 32 characters in all, so each
   * measure column gets its own generated name.
   */
  private String measureName() {
    StringBuilder sb = new StringBuilder();
    sb.append("Calculation_");
    SecureRandom random = SecureEntropy.getInstance().secureRandom();
    for(int i=0; i < 20; i++) {
        sb.append(random.nextInt(10));
    }
    return sb.toString();
  }
  
  /**
   * Writes tags in a fixed order: local-type (with collation for strings), aggregation, scale,
   * precision, width. NUMERIC with decimal digits equal to DECIMAL is real with scale DECIMAL and
   * no precision. Any other NUMERIC is integer with scale 0 and precision from the column size.
   * Strings get Count and a width from the character length, timestamps get datetime and Year, and
   * unmapped types add none of these tags.
   */
  private void setLocalType(List<String> root,ColumnMetadata metadataRecord) {
    String localType = null;
    String aggregation = null;
    String scale = null;
    String width = null;
    String precision = null;
    if(Types.NUMERIC == metadataRecord.getDataType()) {
      aggregation = SUM;
      if(metadataRecord.getDecimalDigits() == DECIMAL) {
        localType = REAL_TYPE;
        scale = String.valueOf(DECIMAL);
      } else {
        localType = INTEGER_TYPE;
        scale = String.valueOf(NATURAL);
        // getColumnSize and getCharLen are dereferenced here, so NUMERIC integer columns and
        // string columns need non-null values for them.
        precision = metadataRecord.getColumnSize().toString();
      }
    } else if((Types.VARCHAR == metadataRecord.getDataType()) || (Types.CHAR == metadataRecord.getDataType())) {
      localType = STRING_TYPE;
      aggregation = COUNT;
      width = metadataRecord.getCharLen().toString();
    } else if(Types.TIMESTAMP == metadataRecord.getDataType()) {
      localType = DATETIME_TYPE;
      aggregation = YEAR;
    }
    if(localType != null) {
      addTag(root,LOCAL_TYPE,localType);
      if(localType.equals(STRING_TYPE)) {
        addCollation(root,metadataRecord);
      }
    }
    if(aggregation != null) {
      addTag(root,AGGREGATION,aggregation);
    }
    if(scale != null) {
      addTag(root,SCALE,scale);    
    }
    if(precision != null) {
      addTag(root,PRECISION,precision);
    }
    if(width != null) {
      addTag(root,WIDTH,width);
    }
  }
  
  private static String escapeXml(String value) {
    return Text.escapeHtml(value);
  }
  
  /**
   * Must agree with setLocalType: both treat decimal digits equal to DECIMAL as real, so a column
   * element's datatype matches the local-type in its metadata record.
   */
  private static String getDataType(ColumnMetadata record) {
    if(Types.NUMERIC == record.getDataType()) {
      if(record.getDecimalDigits() == DECIMAL) {
        return REAL_TYPE;
      }
      return INTEGER_TYPE;
    } else if((Types.VARCHAR == record.getDataType()) || (Types.CHAR == record.getDataType())) {
      return STRING_TYPE;
    } else if(Types.TIMESTAMP == record.getDataType()) {
      return DATETIME_TYPE;
    }
    return null;
  }
 
  private final Tables tables;
  private static final String AGGREGATION = "aggregation";
  private static final String CONTAINS_NULL = "contains-null";
  private static final String COUNT = "Count";
  private static final String DATETIME_TYPE = "datetime";
  /**
   * Decimal-digit value that marks a NUMERIC column as real rather than integer in getDataType and
   * setLocalType.
   */
  private static final int DECIMAL = -127;
  private static final String DIMENSION_ROLE = "dimension";
  private static final String FALSE = "false";
  private static final String INTEGER_TYPE = "integer";
  private static final String LOCAL_NAME = "local-name";
  private static final String LOCAL_TYPE = "local-type";
  private static final String MEASURE_ROLE = "measure";
  private static final int NATURAL = 0;
  private static final String NO = "NO";
  private static final String NOMINAL = "nominal";
  private static final String OBJECT_ID = "_.fcp.ObjectModelEncapsulateLegacy.true...object-id";
  private static final String ORDINAL = "ordinal";
  private static final String PARENT_NAME = "parent-name";
  private static final String PRECISION = "precision";
  private static final String QUANTITATIVE = "quantitative";
  private static final String REAL_TYPE = "real";
  private static final String REMOTE_ALIAS = "remote-alias";
  private static final String REMOTE_NAME = "remote-name";
  private static final String REMOTE_TYPE = "remote-type";
  private static final String SCALE = "scale";
  private static final String STRING_TYPE = "string";
  private static final String SUM = "Sum";
  /**
   * Index 1 is reused for the closing tag, e.g. name ordinal and value 3 give two tabs then
   * <ordinal>3</ordinal>.
   */
  private static final String TAG_FORMAT = "\t\t<%1$s>%2$s</%1$s>";
  private static final String TRUE = "true";
  private static final String TYPE_NUMERIC = "131";
  private static final String TYPE_TIMESTAMP = "135";
  private static final String TYPE_VARCHAR = "129";
  private static final String WIDTH = "width";
  private static final String XML_ATTRIBUTE = "\t\t<attribute datatype='string' name='TypeIsVarchar'>&quot;true&quot;</attribute>";
  private static final String XML_ATTRIBUTES = "\t\t<attributes>";
  private static final String XML_COLLATION = "\t\t<collation flag='0' name='binary' />";
  private static final String XML_COLUMN_CALCULATION = "    <calculation class='tableau' formula='RAWSQLAGG_REAL(&quot;av_aggregate(%%1)&quot;,[%s])' />";
  private static final String XML_COLUMN_CAPTION = "  <column caption='%s' datatype='%s' name='[%s]' role='%s' type='%s' />";
  private static final String XML_COLUMN_MEASURE = "  <column caption='%s' datatype='%s' name='[%s]' role='%s' type='%s' >";
  private static final String XML_END_ATTRIBUTES = "\t\t</attributes>";
  private static final String XML_END_COLUMN = "  </column>";
  private static final String XML_END_METADATA = "\t  </metadata-record>";
  private static final String XML_MAP = "\t  <map key='[%s]' value='[%s].[%s]' />";
  private static final String XML_METADATA = "\t  <metadata-record class='column'>";
  private static final String XML_SEMANTIC = "\t\t<padded-semantics>true</padded-semantics>";
  private static final String YEAR = "Year";
}
