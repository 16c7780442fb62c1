package oracle.dbtools.baas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.stream.Stream;

import oracle.dbtools.entrypoint.Entrypoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fusabase command from the program's start, with a copy of stubs/config: its default pool on the
 * database stand-in.
 */
class BAASCommandLineTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final InputStream stdin = System.in;

    @TempDir
    Path config;

    @BeforeEach
    void copyStubsConfig() throws Exception {
        Path stubs = Path.of("stubs/config");
        try (Stream<Path> files = Files.walk(stubs)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, config.resolve(stubs.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The default pool's database, the stand-in's. */
    private Connection db() throws Exception {
        Properties login = new Properties();
        login.setProperty("user", "APP_USER");
        login.setProperty("password", "app_user");
        login.setProperty("oracle.net.tns_admin", config.toString());
        return DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/FREEPDB1", login);
    }

    @AfterEach
    void restore() {
        System.setIn(stdin);
    }

    private int run(String answers, String... args) {
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        String[] all = new String[args.length + 3];
        all[0] = "--config";
        all[1] = config.toString();
        all[2] = "fusabase";
        System.arraycopy(args, 0, all, 3, args.length);
        return Entrypoint.run(new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8), all);
    }

    private String pool() throws Exception {
        return Files.readString(config.resolve("databases/default/pool.xml"));
    }

    @Test
    void aloneItPrintsItsUsageAndHelpListsIt() {
        assertEquals(0, run(""));
        assertTrue(out.toString(StandardCharsets.UTF_8).matches("(?s).*\n  uninstall +Uninstalls Fusabase.*"), out::toString);
        assertEquals(0, Entrypoint.run(new PrintStream(out, true), new PrintStream(err, true), "--help"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("fusabase     Installs, uninstalls and configures"));
    }

    @Test
    void aNonInteractiveInstallNamesTheMissingOptions() {
        assertEquals(1, run("", "install", "--db-pool", "default", "--password-stdin"));
        assertTrue(err.toString(StandardCharsets.UTF_8)
                .contains("Non-interactive Fusabase installation requires: --admin-user, --feature-fusabase"), err::toString);
    }

    @Test
    void anInteractiveInstallPromptsAndStopsWhereTheDatabaseLacksOracleViews() {
        assertEquals(1, run("\nAPP_USER\napp_user\n1\nG\n", "install"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Enable the Fusabase feature?"), out::toString);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Cannot read the state of the database"), err::toString);
    }

    @Test
    void uninstallAsksTheModeRemovesTheSchemaAndSwitchesTheFeatureOff() throws Exception {
        try (Connection c = db()) {
            c.createStatement().execute("create schema BAASSYS");
            c.createStatement().execute("create view BAASSYS.BAAS_VERSION as select 1 version from dual");
        }
        assertEquals(0, run("\nAPP_USER\napp_user\n1\n", "uninstall", "--log-folder", config.resolve("logs").toString()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("The Fusabase components only, keeping the metadata"));
        assertTrue(pool().contains("<entry key=\"feature.fusabase\">false</entry>"));
        try (Connection c = db();
             ResultSet rs = c.getMetaData().getSchemas(null, "BAASSYS")) {
            assertFalse(rs.next());
        }
    }

    @Test
    void enableDdsRefusesAPlainHttpIdentityDomainAndStopsAtAlterSystem() throws Exception {
        assertEquals(1, run("\nSYS\nsecret\nhttp://idcs-abc.identity.oraclecloud.com\nclient\nclientsecret\napp\n\n",
                "enable-dds"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Identity domain URL"), out::toString);
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("IDCS domain URL must use HTTPS"), err::toString);
        // a valid domain gets as far as the statements, which the stand-in cannot run
        assertEquals(1, run("\nAPP_USER\napp_user\nhttps://idcs-abc.identity.oraclecloud.com\nclient\nclientsecret\napp\n\n",
                "enable-dds"));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("ALTER [*]SYSTEM"), err::toString);
        assertFalse(pool().contains("baas-eusc"));
    }
}
