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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.Entrypoint;
import oracle.dbtools.entrypoint.RunningServer;
import oracle.dbtools.installer.cli.LocalConfigSetup;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.types.TypeReflections;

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
    void uninstallReadsTheSchemaStateFirstAndStopsWhereTheDatabaseLacksOracleViews() throws Exception {
        String pool = pool();
        assertEquals(1, run("\nAPP_USER\napp_user\n1\n", "uninstall", "--log-folder", config.resolve("logs").toString()));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("Cannot read the state of the database"), err::toString);
        // neither a setting written nor a script run
        assertEquals(pool, pool());
        assertFalse(Files.exists(config.resolve("logs")));
    }

    @Test
    void theFeatureSwitchThatTheCommandWritesIsAGlobalSettingThatServeReads() throws Exception {
        TypeReflections types = TypeReflections.discover(getClass().getClassLoader());
        Map<String, ConfigurationSetting> declared = new HashMap<>();
        types.singletons().qualifiedInstances(ConfigurationSetting.class)
                .forEach(q -> declared.putIfAbsent(q.qualifier().name(), q.get()));
        new LocalConfigSetup(Entrypoint.services(types, config).acquire(CommandLineLog.class), declared,
                ConfigurationMap.builder().add("config", config.toString()).add("db-pool", "default")
                        .add(BAASSettings.BAAS_FEATURE, "true").build(), null).updateConfiguration();
        assertFalse(pool().contains(BAASSettings.BAAS_FEATURE));
        Properties global = new Properties();
        try (InputStream in = Files.newInputStream(config.resolve("global/settings.xml"))) {
            global.loadFromXML(in);
        }
        List<String> settings = new ArrayList<>();
        global.forEach((name, value) -> settings.addAll(List.of((String) name, (String) value)));
        try (RunningServer server = RunningServer.start(config, settings.toArray(String[]::new))) {
            RunningServer.Response response = server.sendBody("POST",
                    "/_/baas-services/idm/onprem/p1/checkRefreshToken", "{}", "Content-Type: application/json");
            assertTrue(response.body().contains("Project not found"), response.body());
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
