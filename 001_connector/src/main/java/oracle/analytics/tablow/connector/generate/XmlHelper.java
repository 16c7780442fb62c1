/*
 * Fills a bundled XML template with fragments built from the given tables and from connection
 * details supplied by connHelper, then writes the finished text to a PrintWriter. execute calls
 * buildDataSourceXml, which loads the template lines and passes them through a chain of steps that
 * each replace one brace-delimited placeholder. Each replacement joins the whole line list into
 * one string, substitutes every literal occurrence of the key, and splits the result back into
 * lines. setRelationships and setDrill should run before execute, because addRelationships and
 * addDrill read state that those calls provide. addRelation needs at least one star view to be
 * present.
 */
package oracle.analytics.tablow.connector.generate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;
import oracle.dbtools.common.util.Text;

public class XmlHelper {
    Properties properties;
    /**
     * Stays null until setRelationships runs; addRelationships treats null the same as an empty
     * list.
     */
    List<Relationship> relationships;

    Tables tables;
    private final ConnectionHelper connHelper;


    /**
     * Relationships start as null, so a document built without setRelationships gets an empty
     * relationships section.
     */
    public XmlHelper(Tables tables, ConnectionHelper connHelper) {
        this.connHelper = connHelper;
        this.tables = tables;
        this.relationships = null;
    }


    /**
     * add columns. That means columns for object graph and connection
     */
    public List<String> addColumns(List<String> text) {
        ColumnBuilder builder = new ColumnBuilder(tables);
        List<String> columns = builder.addColumns();
        return replace(text, "{columns}", columns);
    }

    public List<String> addMaps(List<String> text) {
        ColumnBuilder builder = new ColumnBuilder(tables);
        List<String> maps = builder.createMaps();
        return replace(text, "{maps}", maps);
    }

    public List<String> addMetadataRecords(List<String> text) {
        ColumnBuilder builder = new ColumnBuilder(tables);
        List<String> metadata = builder.addMetadataRecords();
        return replace(text, "{metadata-records}", metadata);
    }

    /**
     * Add objects to the table lineage, this is the code needed for the relation
     */
    public List<String> addObject(List<String> text) throws Exception {
        List<String> object = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (Table table : tables.getAllViews()) {
            // The one builder is reused for each table, so it must be cleared before each new line
            // is built.
            sb.setLength(0);
            //<object caption='{tablename}' id='{viewGUID}'>
            sb.append("\t  <object caption='").append(escapeXml(table.getViewName())).append("' id='")
                .append(escapeXml(table.getViewGUID())).append("'>");
            object.add(sb.toString());
            //  <properties context=''>
            object.add("\t\t<properties context=''>");
            //<relation connection='{jdbcGuid}' name='{tableName}' table='[{schema}].[{tablename}]' type='table' />
            sb.setLength(0);
            sb.append("\t\t  <relation connection='").append(escapeXml(connHelper.getJdbcGuid())).append("' name='").append(escapeXml(table.getViewName()));
            sb.append("' table='[").append(escapeXml(connHelper.getSchemaName())).append("].[")
                .append(escapeXml(table.getViewName())).append("]' type='table' />");
            object.add(sb.toString());
            // </properties >
            object.add("\t\t</properties >");
            // </object>
            object.add("\t  </object>");
        }

        // The key includes its leading space, so it matches only a placeholder preceded by a
        // space, and that space is removed along with the placeholder.
        return replace(text, " {objects}", object);
    }

    /**
     * Add the relation code to metadata
     */
    public List<String> addRelation(List<String> text) throws Exception {
        List<String> relations = new ArrayList<>();
        // The first star view becomes the single relation marked false, and every view follows as
        // a relation marked true; if there are no star views, this get fails.
        Table falseTable = tables.getStarViews().get(0);
        String schema = connHelper.getSchemaName();

        // add fake table
        // <_.fcp.ObjectModelEncapsulateLegacy.false...relation connection='{jdbcGuid}' name='{tableName}' table='[{schema}].[{tableName}]' type='table' />
        StringBuilder sb = new StringBuilder();
        sb.append("\t<_.fcp.ObjectModelEncapsulateLegacy.false...relation connection='").append(escapeXml(connHelper.getJdbcGuid()));
        sb.append("' name='").append(escapeXml(falseTable.getViewName())).append("' table='[").append(escapeXml(schema)).append("].[")
            .append(escapeXml(falseTable.getViewName())).append("]' type='table' />");
        relations.add(sb.toString());


        // Every view gets one line here, including the first star view already written above.
        for (Table table : tables.getAllViews()) {
            //<_.fcp.ObjectModelEncapsulateLegacy.true...relation connection='{jdbcGuid}' name='{tableName}' table='[{schema}].[{tableName}]' type='table' />
            sb.setLength(0);
            sb.append("\t<_.fcp.ObjectModelEncapsulateLegacy.true...relation connection='").append(escapeXml(connHelper.getJdbcGuid()));
            sb.append("' name='").append(escapeXml(table.getViewName())).append("' table='[").append(escapeXml(schema)).append("].[").append(escapeXml(table.getViewName())).append("]' type='table' />");
            relations.add(sb.toString());
        }
        return replace(text, "{relation}", relations);
    }

    public List<String> addTableType(List<String> text) {
        ArrayList<String> types = new ArrayList<>();

        for (Table table : tables.getAllViews()) {
            // <_.fcp.ObjectModelTableType.true...column caption='{tableName}' datatype='table' name='[__tableau_internal_object_id__].[{viewGUID}]' role='measure' type='quantitative' />
            StringBuilder sb = new StringBuilder();
            sb.append("  <_.fcp.ObjectModelTableType.true...column caption='").append(escapeXml(table.getViewName())).append(
                "' datatype='table' " + "name='[__tableau_internal_object_id__].[").append(escapeXml(table.getViewGUID()))
                .append("]' role='measure' type='quantitative' />");

            types.add(sb.toString());

        }
        return replace(text, "{tableType}", types);

    }

    public void execute(PrintWriter writer) throws Exception {
        List<String> text = buildDataSourceXml();
        save(text, writer);
    }

    public List<String> load() throws Exception {

        List<String> lines = new ArrayList<>();
        // The template is read from the classpath; if the resource is missing, the reader cannot
        // be built from the null stream and load throws.
        InputStream is = getClass().getResourceAsStream("/com/oracle/generate/template.xml");

        // try-with-resources closes the reader, and through it the stream. Bytes are decoded with
        // the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Create plain text from lines
     */
    public String plainText(List<String> lines) {
        // Each line, including the last, gets a trailing separator; for example, on a system that
        // uses "\n", ["a","b"] becomes "a\nb\n".
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append(System.lineSeparator());
        }
        return sb.toString();
    }

    public List<String> replace(List<String> text, String key, List<String> replaced) {
        // A fragment list becomes one block of lines ending in a separator, so it stands in for
        // the placeholder text only and leaves the template's surrounding lines in place.
        String added = plainText(replaced);
        return replace(text, key, added);
    }

    public List<String> replace(List<String> text, String key, String replaced) {
        String plain = plainText(text);
        // String.replace substitutes every literal occurrence of the key, not just the first.
        plain = plain.replace(key, replaced);
        return toList(plain);
    }


    public void setDrill(String avName) throws Exception {
        // addDrill later reads the drill map from each table in tables, which is passed here, so
        // this call must come before execute.
        connHelper.getDrillPath(tables, avName);
    }

    public void setRelationships(String avName) throws Exception {
        relationships = connHelper.getRelationships(tables, avName);
    }

    public List<String> toList(String line) {
        List<String> lines = new ArrayList<>();

        // split treats the separator as a regular expression and drops trailing empty strings, so
        // blank lines at the end of the text are lost in each round trip.
        String[] parts = line.split(System.lineSeparator());
        for (String string : parts) {
            lines.add(string);
        }
        return lines;
    }

    public List<String> updateConnection(List<String> lines) throws Exception {
        String url = connHelper.getUrl();
        // A null URL falls back to fixed text that is used for both the caption and the URL
        // placeholders.
        if (url == null)
            url = "JDBC Url";
        lines = replace(lines, "{jdbcCaption}", escapeXml(url));
        lines = replace(lines, "{jdbcUrl}", escapeXml(url));
        lines = replace(lines, "{jdbcGuid}", escapeXml(connHelper.getJdbcGuid()));
        lines = replace(lines, "{schema}", escapeXml(connHelper.getSchemaName()));
        String userName = connHelper.getUserName();
        if (userName == null)
            userName = "User Name";
        lines = replace(lines, "{UserName}", escapeXml(userName));
        // The JDBC properties are inserted exactly as connHelper returns them, without going
        // through escapeXml.
        lines = replace(lines,"{jdbcProperties}",connHelper.getJdbcProperties());
        return lines;
    }

    /**
     * create Drill xml and add to the lines drill-path
     */
    private List<String> addDrill(List<String> text) {
        List<String> drill = new ArrayList<>();
        for (Table table : tables.getAllViews()) {
            Map<String, ArrayList<String>> drills = table.getDrills();
            for (Map.Entry<String, ArrayList<String>> entry : drills.entrySet()) {
                // Drill names with an empty column list are skipped, so no drill-path element
                // without fields is produced.
                if (!entry.getValue().isEmpty()) {
                    ArrayList<String> path = new ArrayList<>();
                    // Each drill becomes a drill-path block with one field element per column, in
                    // list order; for example, the columns ["A","B"] give two field lines between
                    // the opening and closing tags.
                    path.add("	<drill-path name='" + escapeXml(entry.getKey()) + "'>");
                    for (String columnName : entry.getValue()) {
                        path.add("	  <field>[" + escapeXml(columnName) + "]</field>");

                    }
                    path.add("	 </drill-path>");

                    drill.addAll(path);
                }
            }
        }
        return replace(text, "{drill}", drill);

    }

    /**
     * Add relationships
     */
    private List<String> addRelationships(List<String> text) {
        // The placeholder is replaced with an empty string rather than left in place, so the
        // literal token never reaches the output.
        if (relationships == null || relationships.isEmpty())
            return replace(text, "{relationships}", "");
        ArrayList<String> relations = new ArrayList<>();
        // Each relationship becomes an equality expression over its two columns, followed by the
        // object ids of its two tables as end points.
        for (Relationship relationship : relationships) {
            relations.add("	  <relationship>");
            relations.add("		<expression op='='>");
            relations.add("		  <expression op='[" + escapeXml(relationship.getFirstColumn()) + "]' />");
            relations.add("		  <expression op='[" + escapeXml(relationship.getSecondColumn()) + "]' />");
            relations.add("		</expression>");
            relations.add("		<first-end-point object-id='" + escapeXml(relationship.getFirstTable()) + "' />");
            relations.add("		<second-end-point object-id='" + escapeXml(relationship.getSecondTable()) + "' />");
            relations.add("	  </relationship>");
        }

        return replace(text, "{relationships}", relations);
    }

    /**
     * The fragment steps run before updateConnection, so any {jdbcGuid}, {schema} or other
     * connection placeholder left anywhere in the text is filled in by that final pass.
     */
    private List<String> buildDataSourceXml() throws Exception {
        List<String> text = load();
        text = addMetadataRecords(text);
        text = addMaps(text);
        text = addTableType(text);
        text = addObject(text);
        text = addColumns(text);
        text = addRelation(text);
        text = addDrill(text);
        text = addRelationships(text);
        text = updateConnection(text);
        return text;
    }

    private void save(List<String> text, PrintWriter writer) {
        // Writes the text with a separator after every line, then flushes; the writer itself is
        // left open for the caller to close.
        writer.write(plainText(text));
        writer.flush();
    }

    /**
     * Every value written into an attribute or element goes through this method, which delegates
     * to Text.escapeHtml.
     */
    private static String escapeXml(String value) {
        return Text.escapeHtml(value);
    }
}
