package oracle.analytics.tablow.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.entrypoint.RunningServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorServiceTest {
    private static final String USER = "Authorization: Basic dGVzdC11c2VyOnRlc3QtcGFzc3dvcmQ=";

    @TempDir
    Path config;

    /** The analytic-view dictionary as plain tables, and the views of one analytic view. */
    private void analyticView() throws Exception {
        RunningServer.defaultPool(config);
        try (Connection conn = RunningServer.database(config);
                Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE ALL_ANALYTIC_VIEWS (OWNER VARCHAR2(128), ANALYTIC_VIEW_NAME VARCHAR2(128))");
            st.execute("CREATE TABLE ALL_ANALYTIC_VIEW_HIERS (OWNER VARCHAR2(128), ANALYTIC_VIEW_NAME VARCHAR2(128),"
                    + " HIER_NAME VARCHAR2(128), HIER_ALIAS VARCHAR2(128), ORDER_NUM NUMBER)");
            st.execute("CREATE TABLE ALL_ANALYTIC_VIEW_LEVELS (OWNER VARCHAR2(128), ANALYTIC_VIEW_NAME VARCHAR2(128),"
                    + " HIER_ALIAS VARCHAR2(128), LEVEL_NAME VARCHAR2(128), ORDER_NUM NUMBER)");
            st.execute("INSERT INTO ALL_ANALYTIC_VIEWS VALUES ('PUBLIC', 'SALES_AV')");
            st.execute("INSERT INTO ALL_ANALYTIC_VIEW_HIERS VALUES ('PUBLIC', 'SALES_AV', 'TIME_HIER', 'TIME', 0)");
            st.execute("INSERT INTO ALL_ANALYTIC_VIEW_LEVELS VALUES ('PUBLIC', 'SALES_AV', 'TIME', 'YEAR_NAME', 0)");
            st.execute("INSERT INTO ALL_ANALYTIC_VIEW_LEVELS VALUES ('PUBLIC', 'SALES_AV', 'TIME', 'MONTH_NAME', 1)");
            st.execute("CREATE TABLE SALES_AV (MONTH_ID NUMBER(6) NOT NULL, SALES NUMBER(12,2), REGION CHAR(2))");
            st.execute("CREATE TABLE TIME_HIER (MONTH_ID NUMBER(6), YEAR_NAME VARCHAR2(10), MONTH_NAME VARCHAR2(20),"
                    + " MONTH_END DATE)");
        }
    }

    /** The names in the zip that a download answers. */
    private static List<String> entries(RunningServer server, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port() + "/ords" + path))
                .header("Authorization", USER.substring(15));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        byte[] body = HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofByteArray()).body();
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void downloadsTheDataSourcesOfAnAnalyticView() throws Exception {
        analyticView();
        try (RunningServer server = RunningServer.start(config, "feature.sdw", "true")) {
            assertEquals(401, server.get("/_adpanalytics/_tableau/connector/v1/SALES_AV").status());

            RunningServer.Response tds = server.get("/_adpanalytics/_tableau/connector/v1/SALES_AV", USER);
            assertEquals(200, tds.status(), tds.body());
            assertTrue(tds.header("Content-Disposition").contains("filename=\"SALES_AV.tds\""));
            String xml = tds.body();
            assertTrue(xml.contains("<map key='[MONTH_ID (TIME_HIER)]' value='[TIME_HIER].[MONTH_ID]' />"), xml);
            assertTrue(xml.contains("<local-type>string</local-type>") && xml.contains("<padded-semantics>true"), xml);
            assertTrue(xml.contains("<field>[YEAR_NAME]</field>\n\t  <field>[MONTH_NAME]</field>"), xml);
            assertTrue(xml.contains("<expression op='[MONTH_ID (TIME_HIER)]' />"), xml);
            assertTrue(!xml.contains("{") && xml.contains("schema='PUBLIC'"), xml);

            // an analytic view that the schema lacks fails the download
            assertEquals(500, server.get("/_adpanalytics/_tableau/connector/v1/NONE", USER).status());

            assertEquals(List.of("[Content_Types].xml", "Version", "DataModelSchema", "Report/Layout"),
                    entries(server, "/_adpanalytics/_powerbi/connector/v1/SALES_AV"));
            assertEquals(List.of("manifest.xml", "install.cmd"), entries(server, "/_adpanalytics/_excel/connector/v1",
                    "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)"));
        }
    }
}
