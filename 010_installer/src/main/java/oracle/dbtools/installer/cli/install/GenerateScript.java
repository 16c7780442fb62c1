package oracle.dbtools.installer.cli.install;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.BequeathConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This creates the install command/options that were used from type from the
 * command line and if logging was enabled.
 */
public class GenerateScript extends BaseCLI {
  private static final String DEFAULT = "default";
  private static final String DEFAULT_SCRIPT_FOLDER_NAME = "scripts";
  /**
   * This statement is incomplete on its own. getAvailableServiceNames appends a parenthesized list
   * with one bind per service name.
   */
  private static final String SELECT_SERVICE_NAMES = "select pdb, network_name from sys.cdb_services where upper(network_name) in ";
  private static final String BIND_VAR = "?";
  private static final String COMMA = ",";
  private static final String DOUBLE_DASH = "--";
  private static final String COMMENT = "#";
  /**
   * Header lines start with # so that a shell running the script treats them as comments.
   */
  private static final String COMMENT_HEADER_DASHES = COMMENT + " ------------------------------------------------------------";
  private static final String NEW_LINE = "\n";
  private static final String SPACE = " ";

  /**
   * Every part of the script is written as UTF-8 bytes.
   */
  private static final String UTF_8 = "UTF-8";
  // Base command line elements where we start the command, and should not be
  // translated
  private static final String ORDS_CLI = "ords";
  private static final String CONFIG_COMMAND = "config";
  private static final String SET_SUBCOMMAND = "set";

  private static final String CON_NAME = "container.name";
  private static final String DATABASE_FULL_VERSION = "database.full_version";
  private static final String DATABASE_NAME = "database.name";
  private static final String DATABASE_PRODUCT = "database.product";
  private static final String DATABASE_VERSION = "database.version";
  private static final String IS_ROOT = "cdbroot.indicator";
  private static final String SERVER_HOST = "server.hostname";
  private static final String SERVER_IP_ADDR = "server.ip_adress";
  private static final String FEATURE_SDW = "feature-sdw";
  private static final String FEATURE_DB_API = "feature-db-api";
  private static final String FEATURE_RESTENABLE_SQL = "feature-rest-enabled-sql";

  /**
   * PL/SQL block that returns the container id and name, the root indicator,
   * the session user, the database version, the SYSDBA indicator, the database
   * name, the server host name and ip address, the database product and the
   * full database version as out parameters.
   */
  private static final String GET_DB_INFO = "declare \n"
      + "   c_select_prod constant varchar2(50) := 'select product, ';  \n"
      + "   c_from_prod_comp_ver   constant varchar2(255) := ' from sys.product_component_version where upper(product) like ''ORACLE %DATABASE%'' '; \n"
      + "   c_fetch_row constant varchar2(50) := 'fetch first 1 rows only'; \n"
      + "   c_row_num constant varchar2(50) := 'and rownum = 1'; \n"
      + "   c_select_ver_query constant varchar2(255)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n"
      + "                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver || c_fetch_row  \n"
      + "                                                 else  \n"
      + "                                                   c_select_prod || 'version' || c_from_prod_comp_ver || c_row_num \n"
      + "                                                 end;  \n"
      + "   c_select_ip_addr constant varchar2(255) := 'select sys.utl_inaddr.get_host_address from dual'; \n"
      + "   l_db_product varchar2(100);  \n"
      + "   l_full_db_ver varchar2(50);   \n"
      + "   l_con_id      pls_integer   := 0; \n"
      + "   l_con_name    varchar2(255) := ''; \n"
      + "   l_is_root     varchar2(10)  := 'false'; \n"
      + "   l_is_sysdba   varchar2(10)  := 'false'; \n"
      + "   l_ip_address  varchar2(255) := ''; \n"
      + "   l_sess_user   varchar2(255) := ''; \n"
      + "   l_count       number := 0; \n"
      + "begin \n"
      + "  l_sess_user := sys_context('USERENV','SESSION_USER'); \n"
      + "  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n"
      + "    l_con_id   := sys_context('USERENV','CON_ID'); \n"
      + "    l_con_name := sys_context('USERENV','CON_NAME'); \n"
      + "    select count(*) into l_count from sys.session_privs where privilege = 'SYSDBA';\n"
      + "    if (l_count > 0) then \n"
      + "      l_is_sysdba := 'true';\n"
      + "    end if;\n"
      + "    if l_con_name = 'CDB$ROOT' then \n"
      + "      l_is_root := 'true'; \n"
      + "    end if; \n" + "  $END \n" + "  if l_sess_user = 'SYS' then \n"
      + "     execute immediate c_select_ip_addr into l_ip_address; \n" + "  end if; \n"
      + "  execute immediate c_select_ver_query into l_db_product, l_full_db_ver;  \n"
      + "  ? := l_con_id; \n" + "  ? := l_con_name; \n"
      + "  ? := l_is_root;  \n" + "  ? := l_sess_user; \n"
      + "  ? := sys.dbms_db_version.version; \n" + "  ? := l_is_sysdba;  \n" + "  /* Use for bequeath */ "
      + " ? := sys_context('USERENV','DB_NAME'); \n" + "  ? := sys_context('USERENV','SERVER_HOST'); \n"
      + "  ? := l_ip_address; \n"
      + "  ? := l_db_product; \n"
      + "  ? := l_full_db_ver; \n" + "end; \n";

  /**
   * Command line secure properties.
   */
  private final SecureConfiguration cmdOptions;

  /**
   * Interactive command line io
   */
  private final CommandConsole console;

  /**
   * Install type static or runtime
   */
  private final InstallType installType;

  /**
   * Installation log
   */
  private final Log log;

  public GenerateScript(CommandConsole console, Log log, SecureConfiguration cmdOptions,
      InstallType installType) {
    this.console = console;
    this.log = log;
    this.cmdOptions = cmdOptions;
    this.installType = installType;
  }

  /**
   * Creates the command from the installation log file.
   * 
   * @param bos        Buffered output stream
   * @param params     Installation parameters from the installation
   * @throws Exception
   */
  public void generateCommandsForLog(BufferedOutputStream bos, SecureConfiguration params) throws Exception {
    // Null or empty parameters write nothing, and so does an installer value other than the four
    // listed below.
    if (params == null || params.isEmpty()) {
      return;
    }
    String installer = params.get("installer");
    if ("install".equals(installer) || "cdb.install".equals(installer)) {
      installCmd(bos, params, true);
    } else if ("upgrade".equals(installer) || "cdb.upgrade".equals(installer)) {
      String configFolder = params.get("config");
      String dbPool = params.get("db-pool");
      // Upgrades write only the db-only header and one db-only command. No extra blank line is
      // added because nothing precedes it in this call.
      subHeaderInstallDbOnly(bos, false);
      installCmdDbOnlyOption(bos, configFolder, dbPool);
    }
  }

  /**
   * Prepare to create the update database pools script
   * 
   * @param dbPoolMap
   * @return
   */
  public SecureConfiguration upgradeScript(SecureConfiguration dbPoolMap) throws Exception {
    // Both paths return an empty map; the script file is the only output.
    if (dbPoolMap == null || dbPoolMap.isEmpty()) {
      log.info(InstallCommandLineMessages.get("ERR_GENERATE_NO_POOLS"));
      return ConfigurationMap.empty();
    }
    InstallUtils.logValues(log, dbPoolMap, "upgradeScript, dbPoolMap");
    generate(dbPoolMap);
    return ConfigurationMap.empty();
  }

  /**
   * Create the db only install script
   * 
   * @param dbPools
   * @throws IOException
   */
  private void createDbOnlyScript(Set<String> dbPools) throws IOException {
    createScript(null, dbPools, null, null);
  }

  /**
   * Generate the install script. It can generate two types of upgrade commands:
   * bequeath and db only. Bequeath must run on the database server (machine
   * hosting the database).
   * 
   * @param bequeathPools
   * @param dbOnlyPools
   * @throws IOException
   */
  private void createScript(Set<String> bequeathPools, Set<String> dbOnlyPools, String dbProduct, String dbFullVersion) throws IOException {
    // get the config folder options
    String configFolder = cmdOptions.get("config");
    // prompt for the script folder
    // get the full path name
    String folder = scriptFolderPrompt();
    // create the file base off the folder and script type
    File file = scriptFile(folder);
    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
      log.info(InstallCommandLineMessages.get("MSG_GENERATING_UPGRADE_SCRIPT"));
      scriptHeader(bos);
      boolean includeExtraNewLine = false;
      if (bequeathPools != null && !bequeathPools.isEmpty()) {
        scriptBequeathSubHeader(bos, dbProduct, dbFullVersion);
        for (String poolName : bequeathPools) {
          // always skip the generated db pool
          if ("generate.script".equals(poolName)) continue;
          installCmdBequeathOption(bos, configFolder, poolName);
        }
        // Records that the bequeath section was written, so the db-only subheader gets a blank
        // line before it.
        includeExtraNewLine = true;
      }
      if (dbOnlyPools != null && !dbOnlyPools.isEmpty()) {
        subHeaderInstallDbOnly(bos, includeExtraNewLine);
        for (String poolName : dbOnlyPools) {
          // always skip the generated db pool
          if ("generate.script".equals(poolName)) continue;
          installCmdDbOnlyOption(bos, configFolder, poolName);
        }
      }
    }
    // Logged after the try block has closed the stream, so the reported file is complete.
    log.info(NEW_LINE + InstallCommandLineMessages.format("MSG_GENERATE_UPGRADE_COMPLETED", file.getAbsolutePath()));
  }

  /**
   * Generates the bequeath or db only script.
   * 
   * @param dbPoolMap
   * @throws InstallerException
   * @throws IOException
   */
  private void generate(SecureConfiguration dbPoolMap) throws InstallerException, IOException {
    // get the config settings for the list of database pool files
    String configLoc = cmdOptions.get("config");
    Path configPath = Paths.get(configLoc);
    if (configPath == null) {
      throw new InstallerException("Error the config path does not exist.");
    }
    // Map of database pool and its service name
    ConfigurationMap.Builder serviceNamesMap = ConfigurationMap.builder();
    // Map of database pool and its connection info
    ImmutableMap.Builder<String,SecureConfiguration> pools = Immutables.maps().builder();
    // Global settings are read once and combined with each pool's own file.
    SecureConfiguration globalMap = globalSpecificSettings(configPath);
    // get the database connection details
    for (String poolName : dbPoolMap.toMap().keySet()) {
      SecureConfiguration poolMap = poolSpecificSettings(configPath, poolName);
      // The global settings are added first and the pool settings second.
      SecureConfiguration combinedConf = mergeSettings(globalMap, poolMap);
      SecureConfiguration connInfo = InteractiveConnectionDetails.getConnectionInfo(combinedConf);
      pools.add(poolName, connInfo);
      // record the service name
      String serviceName = connInfo.containsKey("db.servicename") ? connInfo.get("db.servicename")
          : connInfo.containsKey("db.sid") ? connInfo.get("db.sid")
              : connInfo.containsKey("tns.servicename") ? connInfo.get("tns.servicename")
                  : connInfo.containsKey("tns.sid") ? connInfo.get("tns.sid")
                      : connInfo.containsKey("customUrl.servicename") ? connInfo.get("customUrl.servicename")
                          : connInfo.containsKey("customUrl.sid") ? connInfo.get("customUrl.sid") : null;
      if (!NullOrEmpty.nullOrEmpty(serviceName)) serviceNamesMap.add(poolName, serviceName);
    }
    SecureConfiguration poolServiceNamesMap = serviceNamesMap.build();
    Map<String,SecureConfiguration> poolsConnInfoMap = pools.build();
    InstallUtils.logValues(log, poolServiceNamesMap, "generate poolServiceNamesMap:");
    // without any service name only a db only script can be created
    Set<TextOrTextSecret> serviceNames = new HashSet<>(poolServiceNamesMap.toMap().values());
    // Only non-empty names were added, so the set is empty exactly when no pool has a service
    // name. In that case no connection is attempted and every pool is written as db-only. It also
    // means getAvailableServiceNames never receives an empty set.
    serviceNames.remove(null);
    if (!serviceNames.isEmpty()) {
      generateScript(poolServiceNamesMap, poolsConnInfoMap);
    } else {
      createDbOnlyScript(dbPoolMap.toMap().keySet());
    }
  }

  private void generateScript(SecureConfiguration poolServiceNamesMap,
      Map<String,SecureConfiguration> poolsConnInfoMap) throws InstallerException, IOException {
    SecureConfiguration availServiceNamesMap = null;
    ImmutableSet.Builder<String> bequeathPools = Immutables.sets().builder();
    ImmutableSet.Builder<String> dbOnlyPools = Immutables.sets().builder();
    SecureConfiguration dbInfoMap = null;
    // Try-with-resources accepts a null resource and skips closing it, so a null connection
    // reaches the else branch. Any exception in this block ends up in the outer catch, including
    // the InstallerException rethrown by the inner catch for a rejected root login or a wrapped
    // SQL error. It is only logged at fine, and availServiceNamesMap stays null, so the db-only
    // script is written.
    try (Connection conn = BequeathConnect.builder(log).build().getBequeathConnection()) {
      if (conn != null) {
        try {
          dbInfoMap = getDatabaseInfo(conn);
          boolean includeBeqOption = !skipBequeathOption(dbInfoMap);
          InstallUtils.logValues(log, dbInfoMap, "generateScript dbInfoMap:");
          if (includeBeqOption) {
            availServiceNamesMap = getAvailableServiceNames(conn, poolServiceNamesMap);
          }
        } catch (InstallerException e) {
          // don't print stack trace but reuse the message
          throw e;
        }
      } else {
        log.fine(SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "The connection is null"));
      }
    } catch (Exception e) {
      // swallow exception and continue
      log.fine("Cannot do a bequeath connection. Reason: " + e.getLocalizedMessage());
    }
    // if availServiceNamesMap is null or empty no services found or errored or
    // the database version is 19 or lower, so do a db only script
    if ((availServiceNamesMap == null || availServiceNamesMap.isEmpty())) {
      // Reached when there is no connection, when the info query fails or the release is 19 or
      // lower, when the service query fails, or when none of the pool service names exist in
      // cdb_services. Every pool then gets a db-only command.
      createDbOnlyScript(poolsConnInfoMap.keySet());
    } else {
      InstallUtils.logValues(log, availServiceNamesMap, "generateScript availServiceNamesMap:");
      // dbInfoMap is always set here, because the service lookup that filled availServiceNamesMap
      // runs only after getDatabaseInfo has returned.
      String dbProduct = dbInfoMap.get(DATABASE_PRODUCT);
      String dbFullVer = dbInfoMap.get(DATABASE_FULL_VERSION);
      String dbHostName = dbInfoMap.get(SERVER_HOST);
      String dbIpAddress = dbInfoMap.get(SERVER_IP_ADDR);
      for (String poolName : poolsConnInfoMap.keySet()) {
        String srvcName = poolServiceNamesMap.get(poolName);
        if (srvcName != null) {
          // service names are compared in uppercase
          srvcName = srvcName.toUpperCase();
          // Keys of availServiceNamesMap are upper-cased network names, so both sides are compared
          // in upper case.
          if (availServiceNamesMap.containsKey(srvcName)) {
            SecureConfiguration connParams = poolsConnInfoMap.get(poolName);
            SecureConfiguration connDetails = InteractiveConnectionDetails.extractHostPortServicename(connParams);
            String hostName = connDetails.get("db.hostname");
            // A pool whose service exists still goes to the db-only list when its configured host
            // matches neither the database server host name nor its IP address.
            if (verifyhostname(dbHostName, dbIpAddress, hostName)) {
              bequeathPools.add(poolName);
            } else {
              dbOnlyPools.add(poolName);
            }
            continue;
          }
        }
        // if we get to here no match
        dbOnlyPools.add(poolName);
      }
      createScript(bequeathPools.build(), dbOnlyPools.build(), dbProduct, dbFullVer);
    }
  }

  /**
   * Determines if the bequeath option should be skipped. Currently it is only
   * included for database versions higher than 19.
   * 
   * @param params
   * @return
   */
  private boolean skipBequeathOption(SecureConfiguration params) {
    // db.release.year holds the major version from sys.dbms_db_version.version, and a missing
    // value counts as 0. For example, 19 skips the bequeath option, while 21 or 23 keep it.
    int dbVer = params.get("db.release.year") != null 
        ? Integer.parseInt(params.get("db.release.year")) : 0;
    if (dbVer <= 19) {
      return true;
    }
    return false;
  }

  /**
   * Determines that the database host match the local hostname or local ip
   * address.
   * 
   * @param dbHostName  Local the local server host name
   * @param dbIpAddress Local the local server ip address
   * @param hostName    Database host name/ip address
   * @return True the local and remote host match otherwise false
   */
  private boolean verifyhostname(String dbHostName, String dbIpAddress, String hostName) {
    return InteractiveConnectionDetails.verifyhostname(dbHostName, dbIpAddress, hostName);
  }

  /*
   * This gets the avaiable services names from sys.cdb_services.
   */
  private SecureConfiguration getAvailableServiceNames(Connection conn, SecureConfiguration poolServiceNamesMap) {
    ConfigurationMap.Builder serviceNamesMap = ConfigurationMap.builder();
    Set<TextOrTextSecret> serviceNames = new HashSet<TextOrTextSecret>(poolServiceNamesMap.toMap().values());
    serviceNames.remove(null);
    // There is one bind per distinct name, because the HashSet drops duplicates: three pools on
    // two services give "(?,?)". The caller gets here only with at least one name, so the list is
    // never "()".
    String bindsCommaDelimited = String.join(COMMA, Collections.nCopies(serviceNames.size(), BIND_VAR));
    String sql = SELECT_SERVICE_NAMES + "(" + bindsCommaDelimited + ")";
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      int i = 1;
      for (TextOrTextSecret servicename : serviceNames) {
        if (servicename != null) {
          // Names are bound in upper case because the query compares upper(network_name). The
          // counter i advances only on a bind, so the indexes run from 1 to n.
          stmt.setString(i++, servicename.getText().toUpperCase());
        }
      }
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          String srvcName = rs.getString("network_name");
          if (srvcName != null) {
            String pdb = rs.getString("pdb");
            // service names are keyed in uppercase
            serviceNamesMap.add(srvcName.toUpperCase(), pdb);
          }
        }
      }
    } catch (SQLException e) {
      // swallow exception let calling routine handle what to do
      log.info("Error occurred trying to get service names from table cdb_services.");
    }
    // After a SQL error, the rows read before it are still returned, possibly none. The caller
    // treats an empty result as having no bequeath candidates.
    return serviceNamesMap.build();
  }

/**
 * This gets the database version and some basic DB attributes
 * @param conn
 * @return
 * @throws Exception
 */
  private SecureConfiguration getDatabaseInfo(Connection conn) throws Exception {
    ConfigurationMap.Builder dbInfoMap = ConfigurationMap.builder();
    // The out parameters are positional. Indexes 1 to 11 must follow the order of the ?
    // placeholders in GET_DB_INFO, and only 1 and 5 are integers. Adding or moving a placeholder
    // means renumbering both the registrations and the reads below.
    try (CallableStatement callStmt = conn.prepareCall(GET_DB_INFO)) {
      callStmt.registerOutParameter(1, Types.INTEGER);
      callStmt.registerOutParameter(2, Types.VARCHAR);
      callStmt.registerOutParameter(3, Types.VARCHAR);
      callStmt.registerOutParameter(4, Types.VARCHAR);
      callStmt.registerOutParameter(5, Types.INTEGER);
      callStmt.registerOutParameter(6, Types.VARCHAR);
      callStmt.registerOutParameter(7, Types.VARCHAR);
      callStmt.registerOutParameter(8, Types.VARCHAR);
      callStmt.registerOutParameter(9, Types.VARCHAR);
      callStmt.registerOutParameter(10, Types.VARCHAR);
      callStmt.registerOutParameter(11, Types.VARCHAR);
      callStmt.execute();

      // con_id is only logged, never stored in the map.
      int con_id = callStmt.getInt(1);
      String conName = callStmt.getString(2);
      String isRootStr = callStmt.getString(3);
      String sessUser = callStmt.getString(4);
      int dbVersion = callStmt.getInt(5);
      // parseBoolean is true only for "true" in any case, and the block returns only 'true' or
      // 'false'.
      boolean isSysDba = Boolean.parseBoolean(callStmt.getString(6));
      String databaseName = callStmt.getString(7);
      String hostName = callStmt.getString(8);
      String ipAddress = callStmt.getString(9);
      String dbProduct = callStmt.getString(10);
      String dbFullVersion = callStmt.getString(11);

      // Before release 12 the block leaves the root indicator 'false', so this check does not
      // apply. In the root container only SYS holding SYSDBA may continue; any other login raises
      // INFO_CDB_SYS_LOGIN.
      if (dbVersion >= 12) {
        boolean isRoot = Boolean.parseBoolean(isRootStr);
        if (isRoot) {
          if (("SYS".equalsIgnoreCase(sessUser.toUpperCase())) && isSysDba) {
            log.fine("Connected to Root: SYS AS SYSDBA");
          } else {
            String msg = SetupMessages.getString("INFO_CDB_SYS_LOGIN") + NEW_LINE;
            throw new InstallerException(msg);
          }
        }
      }
      dbInfoMap.add(CON_NAME, conName).add(DATABASE_NAME, databaseName)
          .add(DATABASE_PRODUCT, dbProduct).add(DATABASE_FULL_VERSION, dbFullVersion)
          .add(IS_ROOT, isRootStr).add("container.sessionUser", sessUser)
          .add(DATABASE_VERSION, String.valueOf(dbVersion))
          .add("db.release.year", String.valueOf(dbVersion))
          .add(SERVER_HOST, hostName).add(SERVER_IP_ADDR, ipAddress);
      log.fine("verifyDbInfo(), isRootStr=" + isRootStr + " conId=" + con_id + " conName=" + conName + " sessUser="
          + sessUser + " hostname=" + hostName + " ipAddress=" + ipAddress + " dbVersion=" + dbVersion + " dbProduct="
          + dbProduct + " dbFullVersion=" + dbFullVersion);
    } catch (SQLException se) {
      throw new InstallerException(se);
    } 
    return dbInfoMap.build();
  }

  /**
   * Merge the global and pool specific settings togethers.
   * 
   * @param globalMap Global settings
   * @param poolMap   Pool specific settings
   * @return Merged settings
   */
  private SecureConfiguration mergeSettings(SecureConfiguration globalMap, SecureConfiguration poolMap) {
    return ConfigurationMap.builder().add(globalMap).add(poolMap).build();
  }

  /**
   * Read the general settings
   * 
   * @param configPath Config folder path
   * @return Global settings
   * @throws IOException
   */
  private SecureConfiguration globalSpecificSettings(Path configPath) throws IOException {
    Path globalFile = configPath.resolve("global").resolve("settings.xml");
    return ConfigurationMap.read(globalFile);
  }

  /**
   * Read the database pool settings.
   * 
   * @param configPath Config folder path
   * @param poolName   Database pool name
   * @return Database pool settings
   * @throws IOException
   */
  private SecureConfiguration poolSpecificSettings(Path configPath, String poolName) throws IOException {
    // Each pool is read from databases/<pool>/pool.xml under the config folder.
    Path poolFile = configPath.resolve("databases").resolve(poolName)
        .resolve("pool.xml");
    return ConfigurationMap.read(poolFile);
  }

  /**
   * This creates the install command for the bequeath pools. The --bequeath-connect and --db-only
   * options is added so that no user credentials are required.
   * 
   * @param bos          Buffered output stream
   * @param configFolder Configuration folder name
   * @param dbPool       Database pool name
   * @throws IOException
   */
  private void installCmdBequeathOption(BufferedOutputStream bos, String configFolder, String dbPool) throws IOException {
    StringBuilder sb = new StringBuilder(100);
    sb.append(ORDS_CLI).append(SPACE);
    sb.append(DOUBLE_DASH).append("config").append(SPACE).append(shellQuote(configFolder)).append(SPACE);
    sb.append("install").append(SPACE);
    // The default pool needs no --db-pool option; every other pool name is written quoted.
    if (!DEFAULT.equals(dbPool)) {
      sb.append(DOUBLE_DASH).append("db-pool").append(SPACE).append(shellQuote(dbPool)).append(SPACE);
    }
    sb.append(DOUBLE_DASH).append("bequeath-connect").append(SPACE);
    sb.append(DOUBLE_DASH).append("db-only").append(NEW_LINE);
    String install = sb.toString();
    bos.write(install.getBytes(UTF_8));
  }

  /**
   * This creates the install command for the db only script.
   *
   * @param bos          Buffered output stream
   * @param configFolder Configuration folder name
   * @param dbPool       Database pool name
   * @throws IOException
   */
  private void installCmdDbOnlyOption(BufferedOutputStream bos, String configFolder, String dbPool) 
      throws UnsupportedEncodingException, IOException {
    StringBuilder sb = new StringBuilder(100);
    sb.append(ORDS_CLI).append(SPACE);
    sb.append(DOUBLE_DASH).append("config").append(SPACE).append(shellQuote(configFolder)).append(SPACE);
    sb.append("install").append(SPACE);
    if (!DEFAULT.equals(dbPool)) {
      sb.append(DOUBLE_DASH).append("db-pool").append(SPACE).append(shellQuote(dbPool)).append(SPACE);
    }
    // The "<username>" and "< file>" placeholders are written literally for the user to replace.
    // The password is then read from standard input, redirected from that file.
    sb.append(DOUBLE_DASH).append("admin-user").append(SPACE).append("<username>").append(SPACE);
    sb.append(DOUBLE_DASH).append("db-only").append(SPACE);
    sb.append(DOUBLE_DASH).append("password-stdin").append(SPACE).append("<").append(SPACE).append("< file>").append(NEW_LINE);
    String cmd = sb.toString();
    bos.write(cmd.getBytes(UTF_8));
  }

  /**
   * This creates the install command or install password options for the pools
   * that were installed based off the command line options. Included is the
   * config settings command.
   * 
   * @param bos
   * @param installParams
   * @param includeStandalone
   * @throws IOException
   */
  private void installCmd(BufferedOutputStream bos, SecureConfiguration installParams, boolean includeStandalone)
      throws IOException {
    InstallUtils.logValues(log, installParams, "installCmd, installParams");
    SecureConfiguration connInfo = InteractiveConnectionDetails.connectionInfo(installParams);
    String dbConnType = connInfo.get("db.connectionType");
    subHeaderInstallCmd(bos, dbConnType);
    String configFolder = installParams.get("config");
    String dbPool = installParams.get("db-pool");
    // Any other connection type gives an empty option, leaving only the separating space in the
    // command.
    String connOption = "basic".equals(dbConnType) ? basicConnOption(connInfo)
        : ("tns".equals(dbConnType) ? tnsConnOption(connInfo)
            : ("customurl".equals(dbConnType) ? customUrlConnOption(connInfo) : ""));
    // Only the presence of db-only matters, not its value. Db-only installs omit the feature
    // options and the standalone config set commands.
    boolean dbOnly = installParams.containsKey("db-only");
    String additionalFeatures = null;
    String standaloneSettings = null;
    if (!dbOnly) {
      additionalFeatures = featuresOption(installParams);
      standaloneSettings = includeStandalone ? standaloneOptions(installParams) : null;
    }
    StringBuilder sb = new StringBuilder(100);
    sb.append(ORDS_CLI).append(SPACE);
    sb.append(DOUBLE_DASH).append("config").append(SPACE).append(shellQuote(configFolder)).append(SPACE);
    sb.append("install").append(SPACE);
    if (!DEFAULT.equals(dbPool)) {
      sb.append(DOUBLE_DASH).append("db-pool").append(SPACE).append(shellQuote(dbPool)).append(SPACE);
    }
    sb.append(DOUBLE_DASH).append("admin-user").append(SPACE).append("<username>").append(SPACE);
    sb.append(connOption).append(SPACE);
    if (additionalFeatures != null) {
      sb.append(additionalFeatures).append(SPACE);
    }
    if (dbOnly) {
      sb.append(DOUBLE_DASH).append("db-only").append(SPACE);
    }
    sb.append(DOUBLE_DASH).append("password-stdin").append(SPACE).append("<").append(SPACE).append("< file>").append(NEW_LINE);
    if (standaloneSettings != null && includeStandalone) {
      sb.append(standaloneSettings);
    }
    String cmd = sb.toString();
    bos.write(cmd.getBytes(UTF_8));
  }

  /**
   * Creates the basic connection option for the install command.
   * 
   * @param connInfo Connection information
   * @return Basic connection option string
   * @throws IOException
   */
  private String basicConnOption(SecureConfiguration connInfo) throws IOException {
    String host = connInfo.get("db.hostname");
    String port = connInfo.get("db.port");
    String serviceName = connInfo.get("db.servicename");
    String sid = connInfo.get("db.sid");
    StringBuilder sb = new StringBuilder(100);
    sb.append(DOUBLE_DASH).append("db-hostname").append(SPACE).append(shellQuote(host)).append(SPACE);
    sb.append(DOUBLE_DASH).append("db-port").append(SPACE).append(shellQuote(port)).append(SPACE);
    if (serviceName != null) {
      sb.append(DOUBLE_DASH).append("db-servicename").append(SPACE).append(shellQuote(serviceName)).append(SPACE);
    } else if (sid != null) {
      sb.append(DOUBLE_DASH).append("db-sid").append(SPACE).append(shellQuote(sid)).append(SPACE);
    }
    return sb.toString();
  }

  /**
   * Creates the Tns connection option for the install command
   * 
   * @param connInfo Connection information
   * @return TNS connection option string
   * @throws IOException
   */
  private String tnsConnOption(SecureConfiguration connInfo) throws IOException {
    String tnsAlias = connInfo.get("db.tnsAliasName");
    String tnsDir = connInfo.get("db.tnsDirectory");
    StringBuilder sb = new StringBuilder(50);
    sb.append(DOUBLE_DASH).append("db-tns-dir").append(SPACE).append(shellQuote(tnsDir)).append(SPACE);
    sb.append(DOUBLE_DASH).append("db-tns-alias").append(SPACE).append(shellQuote(tnsAlias)).append(SPACE);
    return sb.toString();
  }

  /**
   * Creates the custome url connection option for the install command
   * 
   * @param connInfo Connection information
   * @return Custom url connection option
   */
  private String customUrlConnOption(SecureConfiguration connInfo) {
    String customUrl = connInfo.get("db.customURL");
    StringBuilder sb = new StringBuilder(50);
    sb.append(DOUBLE_DASH).append("db-custom-url").append(SPACE).append(shellQuote(customUrl)).append(SPACE);
    return sb.toString();
}

  private String shellQuote(String value) {
      return shellQuote(value, File.separatorChar);
  }

  /**
   * On any separator other than '/' the value is returned unchanged. On '/' systems it is wrapped
   * in single quotes and every embedded single quote becomes '"'"' (close the quote, add a
   * double-quoted quote, reopen), so O'Brien is written as 'O'"'"'Brien'. A null value becomes the
   * four letters null through String.valueOf.
   */
  static String shellQuote(String value, char fileSeparator) {
    String argument = String.valueOf(value);
    if (fileSeparator != '/') return argument;
    return "'" + argument.replace("'", "'\"'\"'") + "'";
  }

  private void subHeaderInstallCmd(BufferedOutputStream bos, String connType) throws IOException {
    String msgId = "basic".equals(connType) ? "SUBHDR_GENERATE_BASIC" : ("tns"
        .equals(connType) ? "SUBHDR_GENERATE_TNS" : ("customurl".equals(connType) ? "SUBHDR_GENERATE_CUSTOMURL"
            : "SUBHDR_GENERATE_INSTALL"));
    String subHeader = InstallCommandLineMessages.get(msgId);
    StringBuilder sb = new StringBuilder(100);
    // The leading newline separates this section from whatever was written before it.
    sb.append(NEW_LINE).append(COMMENT_HEADER_DASHES).append(NEW_LINE).append("#").append(SPACE).append(subHeader).append(NEW_LINE)
        .append(COMMENT_HEADER_DASHES).append(NEW_LINE).append(NEW_LINE);
    String hdr = sb.toString();
    bos.write(hdr.getBytes(UTF_8));
  }

  /**
   * Opens the file that is to hold the script.
   * 
   * @param folder Folder to store the file
   * @return File where the script will be saved
   */
  private File scriptFile(String folder) {
    // use a date/time stamp as part of the file name
    // this is purely to allow for multiple installs
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSSSS");
    LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
    // The name has no extension. The pattern ends in five fraction-of-second digits, so runs
    // within the same second still get different names. Local time in the system zone is used.
    String scriptFileName = "ords_upgrade_db_pools_" + dtf.format(localDateTime);
    // Place the script in this location
    Path folderPath = Paths.get(folder);
    Path scriptPath = folderPath.resolve(scriptFileName);
    return scriptPath.toFile();
  }

  /**
   * Prompt for the script folder to create the output file
   * 
   * @return
   * @throws IOException
   */
  private String scriptFolderPrompt() throws IOException {
    // The default is a scripts folder under the current working directory, normalized and made
    // absolute.
    String defaultScriptFolder = Paths.get(".", DEFAULT_SCRIPT_FOLDER_NAME).normalize().toAbsolutePath().toString();
    SecureConfiguration scriptFolderMap = promptFolder(console, log, SCRIPT_FOLDER_PROMPT, defaultScriptFolder,
        "script.folder", true);
    return scriptFolderMap.get("script.folder");
  }

  /*
   * Add the db product and version to the header of the log file
   */
  private void scriptBequeathSubHeader(BufferedOutputStream bos, String dbProduct, String dbFullVer)
      throws IOException {
    String dbProd = InstallerMessages.format("LOG_HDR1_DBPROD", dbProduct);
    String dbVer = InstallerMessages.format("LOG_HDR1_VER", dbFullVer);
    String subHdrDbPoolConfig = InstallCommandLineMessages.get("SUBHDR_GENERATE_BEQUEATH");
    StringBuilder sb = new StringBuilder(100);
    sb.append(COMMENT_HEADER_DASHES).append(NEW_LINE).append("#").append(SPACE).append(dbProd).append(NEW_LINE)
        .append("#").append(SPACE).append(dbVer).append(NEW_LINE).append("#").append(SPACE)
        .append(subHdrDbPoolConfig).append(NEW_LINE).append(COMMENT_HEADER_DASHES).append(NEW_LINE).append(NEW_LINE);
    String hdr = sb.toString();
    bos.write(hdr.getBytes(UTF_8));
  }
  
  /**
   * This adds the db only subheader.
   *
   * @param bos
   * @param includeExtraNewLine
   * @throws IOException
   */
  private void subHeaderInstallDbOnly(BufferedOutputStream bos, boolean includeExtraNewLine) throws IOException {
    String subHdrDbPoolConfig = InstallCommandLineMessages.get("SUBHDR_GENERATE_DBONLY");
    StringBuilder sb = new StringBuilder(100);
    if (includeExtraNewLine) {
      sb.append(NEW_LINE);
    }
    sb.append(COMMENT_HEADER_DASHES).append(NEW_LINE).append("#").append(SPACE).append(subHdrDbPoolConfig).append(NEW_LINE)
        .append(COMMENT_HEADER_DASHES).append(NEW_LINE).append(NEW_LINE);
    String hdr = sb.toString();
    bos.write(hdr.getBytes(UTF_8));
  }

  /**
   * This adds a header to the logfile for the installation.
   * 
   * @param bos Buffered output stream
   * @throws IOException
   */
  private void scriptHeader(BufferedOutputStream bos) throws IOException {
    // header
    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss");
    LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
    String dateStr = InstallerMessages.format("LOG_HDR1_DATE", dtf.format(localDateTime));
    String prodRel = InstallerMessages.format("LOG_HDR1_REL", "Oracle REST Data Services",
        Version.INSTANCE.getVersion());
    String type = InstallCommandLineMessages.format("HDR_TYPE_UPGRADE", InstallCommandLineMessages.get("HDR_GENERATE_SCRIPT"));
    StringBuilder sb = new StringBuilder(100);
    sb.append(COMMENT_HEADER_DASHES).append(NEW_LINE).append("#").append(SPACE).append(dateStr).append(NEW_LINE)
        .append("#").append(SPACE).append(prodRel).append(NEW_LINE).append("#").append(SPACE).append(type)
        .append(NEW_LINE).append(COMMENT_HEADER_DASHES).append(NEW_LINE).append(NEW_LINE);
    String hdr = sb.toString();
    bos.write(hdr.getBytes(UTF_8));
  }

  /**
   * This creates the option for additional features.
   * 
   * @param paramsMap Install/upgrade parameters
   * @return
   */
  private String featuresOption(SecureConfiguration paramsMap) {
    String sdwFeature = paramsMap.get("feature.sdw") != null
        ? paramsMap.get("feature.sdw") : "false";
    String dbAPI = paramsMap.get("database.api.enabled") != null
        ? paramsMap.get("database.api.enabled") : "false";
    String restEnabledSQLActive = paramsMap.get("restEnabledSql.active") != null
        ? paramsMap.get("restEnabledSql.active") : "false";

    StringBuilder sb = new StringBuilder(50);
    // Values must equal "true" exactly, case included, and missing ones count as "false". Only
    // when all three are "true" is the single --feature-sdw true written. Otherwise all three
    // options are written with their own values.
    if ("true".equals(sdwFeature) && "true".equals(dbAPI) && "true".equals(restEnabledSQLActive)) {
      sb.append(DOUBLE_DASH).append(FEATURE_SDW).append(SPACE).append("true").append(SPACE);
    } else {
      sb.append(DOUBLE_DASH).append(FEATURE_SDW).append(SPACE).append(shellQuote(sdwFeature)).append(SPACE);
      sb.append(DOUBLE_DASH).append(FEATURE_DB_API).append(SPACE).append(shellQuote(dbAPI)).append(SPACE);
      sb.append(DOUBLE_DASH).append(FEATURE_RESTENABLE_SQL).append(SPACE).append(shellQuote(restEnabledSQLActive)).append(SPACE);
    }
    return sb.toString();
  }

  /**
   * This builds the config set commands for the settings which included standalone.
   * 
   * @param paramsMap Saved installation parameters
   * @return Set of config set commands for the standalone settings
   */
  private String standaloneOptions(SecureConfiguration paramsMap) {
    StringBuilder sb = new StringBuilder(200);
    String configFolder = paramsMap.get("config");
    String httpsPort = paramsMap.get("standalone.https.port");
    String httpPort = paramsMap.get("standalone.http.port");
    // An HTTPS port takes precedence, and the HTTP port is written only when no HTTPS port is set.
    // With HTTPS, the certificate and key are written only as a pair. If either is missing, the
    // HTTPS host is written instead, when it is set.
    if (httpsPort != null) {
      sb.append(configSetCmd(configFolder, "standalone.https.port", httpsPort));
      // Check if a certificate and key file was supplied. If not both of them
      // exist then fall back to the https host.
      String certPath = paramsMap.get("standalone.https.cert");
      String certPathKey = paramsMap.get("standalone.https.cert.key");
      if (certPath != null && certPathKey != null) {
        sb.append(configSetCmd(configFolder, "standalone.https.cert", certPath));
        sb.append(configSetCmd(configFolder, "standalone.https.cert.key", certPathKey));
      } else {
        String standaloneSslHost = paramsMap.get("standalone.https.host");
        if (standaloneSslHost != null) {
          sb.append(configSetCmd(configFolder, "standalone.https.host", standaloneSslHost));
        }
      }
    } else if (httpPort != null) {
      sb.append(configSetCmd(configFolder, "standalone.http.port", httpPort));
    }
    // The static path, context path and doc root are written regardless of which port settings
    // were present.
    String standaloneImagePath = paramsMap.get("standalone.static.path");
    if (standaloneImagePath != null) {
      sb.append(configSetCmd(configFolder, "standalone.static.path", standaloneImagePath));
    }

    String standaloneContextPath = paramsMap.get("standalone.static.context.path");
    if (standaloneContextPath != null) {
      sb.append(configSetCmd(configFolder, "standalone.static.context.path", standaloneContextPath));
    }

    String standaloneDocRoot = paramsMap.get("standalone.doc.root");
    if (standaloneDocRoot != null) {
      sb.append(configSetCmd(configFolder, "standalone.doc.root", standaloneDocRoot));
    }
    return sb.toString();
  }

  /**
   * This creates the basic config set command.
   * 
   * @param configFolder Configuration folder
   * @param setting      Setting name
   * @param value        Setting value
   * @return
   */
  private String configSetCmd(String configFolder, String setting, String value) {
    // A null pool is passed, so standalone settings are always written without --db-pool.
    return configSetCmd(configFolder, null, setting, value);
  }

  /**
   * This creates the config set command.
   * 
   * @param configFolder Configuration folder
   * @param dbPool       Database pool name
   * @param setting      Setting name
   * @param value        Setting value
   * @return
   */
  private String configSetCmd(String configFolder, String dbPool, String setting, String value) {
    StringBuilder sb = new StringBuilder(50);
    sb.append(ORDS_CLI).append(SPACE);
    sb.append(DOUBLE_DASH).append("config").append(SPACE).append(shellQuote(configFolder)).append(SPACE);
    sb.append(CONFIG_COMMAND).append(SPACE);
    if (dbPool != null && !DEFAULT.equals(dbPool)) {
      sb.append(DOUBLE_DASH).append("db-pool").append(SPACE).append(shellQuote(dbPool)).append(SPACE);
    }
    sb.append(SET_SUBCOMMAND).append(SPACE);
    // The setting name is written as is; only the folder, the pool and the value are quoted.
    sb.append(setting).append(SPACE).append(shellQuote(value)).append(NEW_LINE);
    return sb.toString();
  }

  /**
   * Creates a builder for the script generator. If Console is not specified the
   * system console will be used.
   * 
   * @param console          Text output of installation.
   * @param log              Installation log
   * @return
   * @throws IOException
   */
  public static Builder builder(CommandConsole console, Log log) throws IOException {
    // A null console is replaced by one built on the system console.
    CommandConsole cmdConsole = (console != null) ? console
        : CommandConsole.using(Secrets.getInstance(), SystemState.getInstance().console());
    return new Builder(cmdConsole, log);
  }

  private static final Prompt SCRIPT_FOLDER_PROMPT = Prompt.builder()
      .instruction(InstallCommandLineMessages.from("PROMPT_GENERATE_SCRIPT_PATH")).build();

  /**
   * Builder class
   */
  public static class Builder {
    private SecureConfiguration cmdOptions;
    /**
     * Interactive command line io
     */
    private final CommandConsole console;

    /**
     * Install type static or runtime
     */
    private InstallType installType;

    /**
     * Installation log
     */
    private final Log log;

    /**
     * Creates the builder.
     * @param console
     * @param log
     */
    Builder(CommandConsole console, Log log) {
      this.console = console;
      this.log = log;
    }

    public GenerateScript build() {
      // Defaults to an empty map, so the instance never holds a null cmdOptions.
      if (cmdOptions == null) {
        cmdOptions = ConfigurationMap.empty();
      }
      return new GenerateScript(console, log, cmdOptions, installType);
    }

    public Builder cmdOptions(SecureConfiguration cmdOptions) {
      this.cmdOptions = cmdOptions;
      return this;
    }

    public Builder installType(InstallType installType) {
      this.installType = installType;
      return this;
    }
  }
}
