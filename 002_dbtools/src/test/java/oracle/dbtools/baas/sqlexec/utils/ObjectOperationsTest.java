package oracle.dbtools.baas.sqlexec.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.query.filtering.ClauseBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Object writes and queries translated to SQL and run for real on the database stand-in. The
 * dictionary views that describe a table are Oracle's, so the table's description is given here.
 */
class ObjectOperationsTest {
    @TempDir
    Path folder;
    /**
     * Opened in open before every test and closed in close after it.
     */
    private Connection conn;
    private final Log log = Log.get(ObjectOperationsTest.class);

    private final MetadataProvider todos = name -> {
        if (!"TODOS".equals(name)) {
            return null;
        }
        Map<String, ColumnMetadata> columns = new LinkedHashMap<>();
        columns.put("ID", new ColumnMetadata("ID", "NUMBER", 1));
        columns.put("TITLE", new ColumnMetadata("TITLE", "VARCHAR2"));
        columns.put("DONE", new ColumnMetadata("DONE", "NUMBER"));
        return new ObjectMetadata("PUBLIC", "TODOS", "TABLE", columns, false);
    };

    @BeforeEach
    void open() throws SQLException {
        Properties login = new Properties();
        login.setProperty("oracle.net.tns_admin", folder.toString());
        conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/FREEPDB1", login);
        conn.createStatement().execute("CREATE TABLE TODOS (ID NUMBER PRIMARY KEY, TITLE VARCHAR2(100), DONE NUMBER)");
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
    }

    private String write(WritePlan plan) throws Exception {
        StringWriter out = new StringWriter();
        // The executor writes its JSON result into the writer, whose text becomes the return
        // value.
        new ObjectWriteExecutor(conn, new Statements(), new JDBCStatements()).execute(plan, out);
        return out.toString();
    }

    private String query(String request) throws Exception {
        QueryPlan plan = new ObjectQueryTranslator(todos, new ClauseBuilder(), log).translate("TODOS", json(request));
        StringWriter out = new StringWriter();
        new ObjectQueryExecutor(conn, new Statements(), new JDBCStatements(), ConfigurationMap.empty()).execute(plan, out);
        return out.toString();
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    @Test
    void insertUpdateDeleteAndQuery() throws Exception {
        ClauseBuilder filters = new ClauseBuilder();
        // Inserts three rows: 1 "buy milk" with DONE 0, 2 "Bake bread" with DONE 0, and 3 "walk"
        // with DONE 1.
        assertEquals("{\"success\":true}", write(new ObjectInsertTranslator(todos, log).translate("TODOS",
                json("{\"rows\":[{\"ID\":1,\"TITLE\":\"buy milk\",\"DONE\":0},{\"ID\":2,\"TITLE\":\"Bake bread\",\"DONE\":0},"
                        + "{\"ID\":3,\"TITLE\":\"walk\",\"DONE\":1}]}"))));
        // Sets DONE to 1 where ID equals 2, a single row, so rowsUpdated is 1.
        assertEquals("{\"success\":true,\"rowsUpdated\":1}", write(new ObjectUpdateTranslator(todos, filters, log)
                .translate("TODOS", json("{\"set\":{\"DONE\":1},\"qbe\":{\"$query\":{\"ID\":{\"$eq\":2}}}}"))));
        // $like with no wildcard matches the exact title "walk", deleting row 3 and leaving rows 1
        // and 2.
        assertEquals("{\"success\":true,\"rowsDeleted\":1}", write(new ObjectDeleteTranslator(todos, filters, log)
                .translate("TODOS", json("{\"qbe\":{\"$query\":{\"TITLE\":{\"$like\":\"walk\"}}}}"))));

        // Trace: $ilike "b%" matches "buy milk" and, ignoring case, "Bake bread". DONE > 5 matches
        // neither remaining row (both now hold 0 or 1). ID DESC puts 2 before 1, $limit 5 cuts
        // nothing, and only ID and TITLE are returned.
        assertEquals("{\"data\":[{\"ID\":2,\"TITLE\":\"Bake bread\"},{\"ID\":1,\"TITLE\":\"buy milk\"}]}",
                query("{\"columns\":[\"ID\",\"TITLE\"],\"qbe\":{\"$query\":{\"$or\":[{\"TITLE\":{\"$ilike\":\"b%\"}},"
                        + "{\"DONE\":{\"$gt\":5}}]},\"$orderby\":[{\"column\":\"ID\",\"direction\":\"DESC\"}],\"$limit\":5}}"));
    }

    @Test
    void refusesWhatTheGrammarDoesNotHold() {
        // Operators outside the grammar, here $near and $regex, end in a QueryRequestException
        // with status 400.
        assertEquals(400, assertThrows(QueryRequestException.class,
                () -> query("{\"columns\":[\"ID\"],\"qbe\":{\"$query\":{\"TITLE\":{\"$near\":1}}}}")).statusCode());
        assertEquals(400, assertThrows(QueryRequestException.class,
                () -> query("{\"columns\":[\"ID\"],\"qbe\":{\"$query\":{\"TITLE\":{\"$regex\":\"x\"}}}}")).statusCode());
        // A table the metadata provider answers null for gives 404 rather than 400.
        assertEquals(404, assertThrows(QueryRequestException.class,
                () -> new ObjectQueryTranslator(todos, new ClauseBuilder(), log).translate("NONE", json("{}"))).statusCode());
    }

    @Test
    void dictionaryViewsAreAbsentOnTheStandIn() {
        // The translators read Oracle's dictionary; the stand-in answers with its own error.
        assertThrows(SQLException.class, () -> new ObjectQueryTranslator(conn, new ClauseBuilder(), log)
                .translate("TODOS", json("{\"columns\":[\"ID\"]}")));
    }
}
