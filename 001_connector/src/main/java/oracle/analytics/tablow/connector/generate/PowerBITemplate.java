package oracle.analytics.tablow.connector.generate;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;

/**
 * A Power BI template (.pbit): a zip of the version, the data model (one table per view, imported
 * from the database by a query of the view, joined as the relationships say) and an empty report
 * page; its parts in UTF-16LE as Power BI writes them.
 */
class PowerBITemplate {
    private final Tables tables;
    private final ConnectionHelper connHelper;

    PowerBITemplate(Tables tables, ConnectionHelper connHelper) {
        this.tables = tables;
        this.connHelper = connHelper;
    }

    void write(List<Relationship> relationships, OutputStream out) throws IOException, SQLException {
        ZipOutputStream zip = new ZipOutputStream(out);
        entry(zip, "[Content_Types].xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Types xmlns=\"http://schemas."
                + "openxmlformats.org/package/2006/content-types\"><Override PartName=\"/Version\" ContentType=\"\" />"
                + "<Override PartName=\"/DataModelSchema\" ContentType=\"\" /><Override PartName=\"/Report/Layout\""
                + " ContentType=\"\" /></Types>", StandardCharsets.UTF_8);
        entry(zip, "Version", "1.28", StandardCharsets.UTF_16LE);
        entry(zip, "DataModelSchema", model(relationships), StandardCharsets.UTF_16LE);
        entry(zip, "Report/Layout", "{\"sections\":[{\"name\":\"ReportSection\",\"displayName\":\"Page 1\","
                + "\"ordinal\":0,\"visualContainers\":[]}]}", StandardCharsets.UTF_16LE);
        zip.finish();
        zip.flush();
    }

    private String model(List<Relationship> relationships) throws SQLException {
        String server = String.valueOf(connHelper.getUrl()).replaceFirst("^jdbc:oracle:thin:.*@(//)?", "");
        Map<String, String> names = new HashMap<>();
        JsonArrayBuilder tableArray = Json.createArrayBuilder();
        for (Table table : tables.getAllViews()) {
            names.put(table.getViewGUID(), table.getViewName());
            JsonArrayBuilder columns = Json.createArrayBuilder();
            for (ColumnMetadata column : table.getColumns()) {
                String type = dataType(column);
                if (type != null) {
                    columns.add(Json.createObjectBuilder().add("name", column.getColumnAlias()).add("dataType", type)
                            .add("sourceColumn", column.getColumnName())
                            .add("summarizeBy", "double".equals(type) ? "sum" : "none"));
                }
            }
            String query = "select * from \"\"" + connHelper.getSchemaName() + "\"\".\"\"" + table.getViewName() + "\"\"";
            tableArray.add(Json.createObjectBuilder().add("name", table.getViewName()).add("columns", columns)
                    .add("partitions", Json.createArrayBuilder().add(Json.createObjectBuilder()
                            .add("name", table.getViewName()).add("mode", "import")
                            .add("source", Json.createObjectBuilder().add("type", "m").add("expression",
                                    Json.createArrayBuilder().add("let").add("    Source = Oracle.Database(\"" + server
                                            + "\", [Query=\"" + query + "\"])").add("in").add("    Source"))))));
        }
        JsonArrayBuilder joins = Json.createArrayBuilder();
        for (Relationship relationship : relationships) {
            joins.add(Json.createObjectBuilder().add("name", UUID.randomUUID().toString())
                    .add("fromTable", names.get(relationship.getFirstTable()))
                    .add("fromColumn", relationship.getFirstColumn())
                    .add("toTable", names.get(relationship.getSecondTable()))
                    .add("toColumn", relationship.getSecondColumn()));
        }
        JsonObjectBuilder model = Json.createObjectBuilder().add("culture", "en-US").add("tables", tableArray)
                .add("relationships", joins);
        return Json.createObjectBuilder().add("name", UUID.randomUUID().toString()).add("compatibilityLevel", 1550)
                .add("model", model).build().toString();
    }

    /** NUMBER without a scale or with a positive scale is real, other NUMBERs whole. */
    private static String dataType(ColumnMetadata column) {
        switch (column.getDataType()) {
            case Types.NUMERIC:
                return column.getDecimalDigits() == -127 || column.getDecimalDigits() > 0 ? "double" : "int64";
            case Types.VARCHAR:
            case Types.CHAR:
                return "string";
            case Types.TIMESTAMP:
                return "dateTime";
            default:
                return null;
        }
    }

    private static void entry(ZipOutputStream zip, String name, String text, java.nio.charset.Charset charset)
            throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(charset));
        zip.closeEntry();
    }
}
