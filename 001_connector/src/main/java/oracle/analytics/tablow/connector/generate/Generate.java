package oracle.analytics.tablow.connector.generate;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;

import oracle.analytics.tablow.connector.generate.model.Tables;

/**
 * Generates the data sources of an analytic view: a Tableau data source (.tds) and a Power BI
 * template (.pbit).
 */
public class Generate {
    private final Connection conn;

    public Generate(Connection conn) {
        this.conn = conn;
    }

    /**
     * Writes the Tableau data source of the analytic view.
     */
    public void generate(String avName, PrintWriter writer) throws Exception {
        ConnectionHelper helper = new ConnectionHelper(conn);
        XmlHelper xml = new XmlHelper(helper.getTables(avName), helper);
        xml.setDrill(avName);
        xml.setRelationships(avName);
        xml.execute(writer);
    }

    /**
     * Writes the Power BI template of the analytic view.
     */
    public void generate(String avName, OutputStream out) throws Exception {
        ConnectionHelper helper = new ConnectionHelper(conn);
        Tables tables = helper.getTables(avName);
        new PowerBITemplate(tables, helper).write(helper.getRelationships(tables, avName), out);
    }
}
