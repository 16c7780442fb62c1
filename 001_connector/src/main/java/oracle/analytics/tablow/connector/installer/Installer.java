package oracle.analytics.tablow.connector.installer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Excel add-in installer for one kind of computer: a zip of the add-in's manifest, whose task
 * pane is the web UI of the server that served it, and the script that registers the manifest with
 * Excel.
 */
public class Installer {
    private final String baseUrl;
    private final String scriptName;
    private final String script;

    Installer(String baseUrl, String scriptName, String script) {
        this.baseUrl = baseUrl;
        this.scriptName = scriptName;
        this.script = script;
    }

    public void generateInstaller(OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        entry(zip, "manifest.xml", manifest());
        entry(zip, scriptName, script);
        zip.finish();
        zip.flush();
    }

    private String manifest() {
        String id = UUID.nameUUIDFromBytes(baseUrl.getBytes(StandardCharsets.UTF_8)).toString();
        String source = (baseUrl + "/_sdw/").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<OfficeApp xmlns=\"http://schemas.microsoft.com/office/appforoffice/1.1\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"TaskPaneApp\">\n"
                + "  <Id>" + id + "</Id>\n  <Version>1.0.0.0</Version>\n  <ProviderName>Oracle</ProviderName>\n"
                + "  <DefaultLocale>en-US</DefaultLocale>\n  <DisplayName DefaultValue=\"Oracle Analytic Views\" />\n"
                + "  <Description DefaultValue=\"Analytic views of " + source + " in Excel\" />\n"
                + "  <Hosts>\n    <Host Name=\"Workbook\" />\n  </Hosts>\n"
                + "  <DefaultSettings>\n    <SourceLocation DefaultValue=\"" + source + "\" />\n  </DefaultSettings>\n"
                + "  <Permissions>ReadWriteDocument</Permissions>\n</OfficeApp>\n";
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
