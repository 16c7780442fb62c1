/*
 * Provides the `fusabase` command and its `install`, `uninstall` and `enable-dds` subcommands,
 * routing each invocation through the shared `BAAS_CLI` definition to a handler method. Every
 * handler does the same first steps: it returns usage when help is requested, checks for stray
 * arguments, collects the recognised options and validates them when any are present. The install
 * and uninstall paths then merge fixed product parameters with the options, fill in missing values
 * by prompting (or from standard input for a non-interactive install), log them, write them to
 * local configuration with `LocalConfigSetup`, and run `GenericPDBInstall`. The `enable-dds` path
 * instead prompts for OAuth details, calls `BAASEndUserSecurityContextSetup.enable`, and then
 * stores those OAuth settings, putting the client secret in the wallet.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.baas.eusc.BAASEndUserSecurityContextSetup;
import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.GenericPDBInstall;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.LocalConfigSetup;
import oracle.dbtools.installer.cli.ValidateOptions;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Command line interface for Fusabase.
 */
@Provides
@Command(
    name = BAASCommandLine.BAAS_COMMAND,
    description = @TranslatableText(type = BAASMessages.class, id = "BAAS_COMMAND_DESCRIPTION"),
    processArgs = true,
    documented = true)
public class BAASCommandLine implements CommandProvider {

  /**
   * Configuration folder of the running context, used as the `config` option when none is given on
   * the command line; it may be null, and then no default is added.
   */
  private final Path defaultConfigFolder;
  /**
   * Console used for every interactive prompt; the non-interactive install builds its own console
   * from the request's stdin and stdout instead.
   */
  private final CommandConsole console;
  private final Log log;
  private final SystemState system;
  private final CommandLineLog commandLineLog;
  /**
   * Every registered `ConfigurationSetting`, keyed by qualifier name in sorted order; each
   * `LocalConfigSetup` built here receives this same map.
   */
  private final Map<String, ConfigurationSetting> settings;

  /** Fusabase product abbreviation that remains internal to runtime plumbing. */
  public static final String BAAS_ABBRV_INTERNAL = "baas";

  /** Fusabase command. */
  public static final String BAAS_COMMAND = "fusabase";

  /**
   * These subcommand names must match both the `BAAS_CLI` tree and the `onInvoke` paths in
   * `execute`, or a subcommand will not dispatch.
   */
  private static final String INSTALL_SUBCOMMAND = "install";
  private static final String UNINSTALL_SUBCOMMAND = "uninstall";
  private static final String ENABLE_EUSC_SUBCOMMAND = "enable-dds";
  /**
   * Keys for the values gathered by `promptEuscOptions`; they are read back from that map when
   * enabling end user security.
   */
  private static final String EUSC_APP_ID_OPTION = "baas.eusc.app_id";
  private static final String EUSC_DOMAIN_URL_OPTION = "baas.eusc.domain_url";

  /** Option for specifying an alternative log folder. */
  public static final String LOG_FOLDER_OPTION = "log-folder";

  /** Option controlling whether Fusabase should be enabled. */
  public static final String FEATURE_BAAS_OPTION = "feature-fusabase";

  /** Option for supplying the Fusabase secret key encryption key through standard input. */
  public static final String SECRET_ENC_KEY_STDIN_OPTION = "secret-enc-key-stdin";

  /** Name of the schema created by the installer. */
  private static final String SCHEMA_NAME = "BAASSYS";

  /**
   * The unchecked cast is needed because `qualifiedInstances` yields raw `ConfigurationSetting`
   * instances that are collected into a typed map.
   */
  @SuppressWarnings("unchecked")
  @Inject
  BAASCommandLine(@Named("commandlinelog") Log log,
      SystemState system,
      ConfigurationContext configurationContext,
      CommandLineLog commandLineLog,
      TypeReflections types) {
    this.log = log;
    this.system = system;
    // The console is wrapped with the `Secrets` instance so that password prompts can return
    // secret values.
    this.console = CommandConsole.using(Secrets.getInstance(), system.console());
    this.defaultConfigFolder = configurationContext.folder();
    // When two settings share a qualifier name, the merge function keeps the first one; `TreeMap`
    // keeps the keys sorted.
    @SuppressWarnings("rawtypes")
    Map<String, ConfigurationSetting> settings = (Map<String, ConfigurationSetting>) types.singletons()
        .qualifiedInstances(ConfigurationSetting.class).stream()
        .collect(
            Collectors.toMap(q -> q.qualifier().name(), Instances.Qualified::get,
                (setting1, setting2) -> setting1, TreeMap::new));
    this.settings = settings;
    this.commandLineLog = commandLineLog;
  }

  /**
   * Builds a per-call CLI instance bound to this process's shell and maps each command path to its
   * handler; `fusabase` alone goes to `showUsage`.
   */
  @Override
  public int execute(Iterable<String> args) throws Exception {
    ShellCommand shell = ShellCommand.from(system);
    CommandLineInterface.Instance cli = BAAS_CLI.shell(shell)
        .onInvoke(new String[] {BAAS_COMMAND}).call(this::showUsage)
        .onInvoke(new String[] {BAAS_COMMAND, INSTALL_SUBCOMMAND}).call(this::install)
        .onInvoke(new String[] {BAAS_COMMAND, UNINSTALL_SUBCOMMAND}).call(this::uninstall)
        .onInvoke(new String[] {BAAS_COMMAND, ENABLE_EUSC_SUBCOMMAND}).call(this::enableEusc);
    // Dispatch always starts at the root `fusabase` command, which then selects the subcommand
    // from `args`.
    CommandLineInterface.ExitStatus status = cli.command(new String[] {BAAS_COMMAND}).execute(log,
        system, args);
    // A failure captured in the status is rethrown rather than returned, so the caller receives
    // the original exception instead of a bare exit code.
    if (status.error().isPresent()) {
      Throwable t = status.error().get();
      if (t instanceof Exception) {
        throw (Exception) t;
      }
      throw (Error) t;
    }
    return status.status();
  }

  /**
   * Prints usage for a bare `fusabase` or for `fusabase --help`; otherwise `request.next()` passes
   * control on toward the matched subcommand.
   */
  private CommandLineInterface.ExitStatus showUsage(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent() || request.args().isEmpty()) {
      return request.usage();
    }
    return request.next();
  }

  private CommandLineInterface.ExitStatus install(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }
    // Only options are accepted, and stray arguments are checked before any prompt or database
    // work starts.
    request.checkArgsIsEmpty();
    try {
      SecureConfiguration cmdLineOptions = commandOptions(request);
      // Validation runs only when options exist; because `commandOptions` adds `config` whenever a
      // default folder is known, the map is usually non-empty.
      if (!cmdLineOptions.isEmpty()) {
        boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build()
            .isValidOptions();
        if (!valid) {
          throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
        }
      }

      // Product name, abbreviation, version and schema are supplied alongside the user options so
      // the prompts and installer see one combined configuration.
      SecureConfiguration installParams = ConfigurationMap.builder()
          .add(requiredParameters()).add(cmdLineOptions).build();
      SecureConfiguration installOptions;
      // Any single non-interactive option switches modes; for example, `--db-pool` alone selects
      // non-interactive install and then fails validation for the three required options.
      if (hasNonInteractiveInstallOption(cmdLineOptions)) {
        validateNonInteractiveInstallOptions(cmdLineOptions);
        // Reads from the request's own stdin and stdout so that piped values, such as those for
        // `--password-stdin`, can be consumed.
        CommandConsole stdinConsole = CommandConsole.using(Secrets.getInstance(), request.system().in(),
            request.system().out());
        installOptions = BAASNonInteractive.builder(stdinConsole, log)
            .cmdOptions(installParams).build().installParameters();
      } else {
        // The interactive install shows database pools and allows multiple selections, unlike
        // uninstall and `enable-dds`.
        installOptions = BAASInteractive.builder(console, log)
            .installType(InstallType.INSTALL_BAAS).cmdOptions(installParams).showDBPools(true)
            .showMultipleOptions(true).build().gatherPromptsForInstall();
      }

      InstallUtils.logValues(log, installOptions, BAAS_COMMAND);
      // Local configuration is written before the database install runs, so it is updated even if
      // `GenericPDBInstall` later fails.
      updateConfiguration(installOptions);
      GenericPDBInstall.builder(log, installOptions).build();
    } catch (Exception e) {
      return request.error(e);
    }
    return request.ok();
  }

  private CommandLineInterface.ExitStatus uninstall(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }
    request.checkArgsIsEmpty();
    try {
      SecureConfiguration cmdLineOptions = commandOptions(request);
      if (!cmdLineOptions.isEmpty()) {
        boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build()
            .isValidOptions();
        if (!valid) {
          throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
        }
      }

      SecureConfiguration installParams = ConfigurationMap.builder()
          .add(requiredParameters()).add(cmdLineOptions).build();
      // Prompts for the connection to uninstall from, allowing a single selection only.
      SecureConfiguration uninstallPromptResult = BAASInteractive.builder(console, log)
          .installType(InstallType.UNINSTALL_BAAS).cmdOptions(installParams).showDBPools(true)
          .showMultipleOptions(false).build().gatherPromptsForUninstall();

      ConfigurationMap.Builder uninstallOptionsBuilder = ConfigurationMap.builder();
      // The mode comes from a menu asked after the connection prompts, and is stored under
      // `baas_uninstall_mode`.
      uninstallOptionsBuilder.add("baas_uninstall_mode", promptUninstallOptions());
      uninstallOptionsBuilder.add(uninstallPromptResult);
      uninstallOptionsBuilder.add(installParams);
      // Marks this run as an uninstall and sets `feature.fusabase` to false, so the configuration
      // written next turns the feature off.
      uninstallOptionsBuilder.add("installer", "uninstall");
      uninstallOptionsBuilder.add("feature.fusabase", "false");

      SecureConfiguration uninstallOptions = uninstallOptionsBuilder.build();
      InstallUtils.logValues(log, uninstallOptions, BAAS_COMMAND + " uninstall");
      updateConfiguration(uninstallOptions);
      // Unlike install, uninstall passes an explicit `BAASInstallDefinition` to the installer.
      GenericPDBInstall.builder(log, uninstallOptions)
          .definition(new BAASInstallDefinition(console, log)).build();
    } catch (Exception e) {
      return request.error(e);
    }
    return request.ok();
  }

  private CommandLineInterface.ExitStatus enableEusc(CommandLineInterface.Request request) {
    if (request.isHelpOptionPresent()) {
      return request.usage();
    }
    request.checkArgsIsEmpty();
    try {
      SecureConfiguration cmdLineOptions = commandOptions(request);
      if (!cmdLineOptions.isEmpty()) {
        boolean valid = ValidateOptions.builder(log).options(cmdLineOptions).build()
            .isValidOptions();
        if (!valid) {
          throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
        }
      }

      // Only the command-line options are passed here, without `requiredParameters`, because this
      // path does not run the installer.
      SecureConfiguration connectionParameters = BAASInteractive.builder(console, log)
          .installType(InstallType.INSTALL_BAAS).cmdOptions(cmdLineOptions).showDBPools(true)
          .showMultipleOptions(false).build().gatherPromptsForEnableEusc();

      // OAuth details are asked only after the connection prompts succeed.
      SecureConfiguration euscOptions = promptEuscOptions();
      // The client id is read back by its OAuth key from the map built by
      // `BAASEndUserSecurityContextSetup.oauthConfiguration` in `promptEuscOptions`.
      BAASEndUserSecurityContextSetup.enable(
          log,
          connectionParameters,
          euscOptions.get(EUSC_APP_ID_OPTION),
          euscOptions.get("oauth:client_id:baas-eusc"),
          euscOptions.get(EUSC_DOMAIN_URL_OPTION));
      // Settings are stored only after `enable` returns; if `enable` throws, the catch block
      // returns an error and nothing is stored.
      updateEuscConfiguration(connectionParameters, euscOptions);
    } catch (Exception e) {
      return request.error(e);
    }
    return request.ok();
  }

  /**
   * Merges the connection and OAuth values, then writes the token endpoint, client id and scope as
   * settings and the client secret to the wallet.
   */
  private void updateEuscConfiguration(SecureConfiguration connectionParameters, SecureConfiguration oauthConfiguration)
      throws Exception {
    SecureConfiguration euscSettings = ConfigurationMap.builder().add(connectionParameters).add(oauthConfiguration).build();
    LocalConfigSetup localConfig = new LocalConfigSetup(commandLineLog, settings, euscSettings, null);
    localConfig.updateSetting("oauth:token_endpoint:baas-eusc");
    localConfig.updateSetting("oauth:client_id:baas-eusc");
    localConfig.updateWallet("oauth:client_secret:baas-eusc");
    localConfig.updateSetting("oauth:scope:baas-eusc");
  }

  /**
   * Prompts in a fixed order: domain URL, client id, client secret, app id, then scope; any prompt
   * that yields nothing leaves its value null.
   */
  private SecureConfiguration promptEuscOptions() throws Exception {
    String domainUrl = promptRequired("PROMPT_EUSC_IDCS_DOMAIN_URL");
    String clientId = promptRequired("PROMPT_EUSC_CLIENT_ID");
    // The secret uses a transient password prompt, and only its secret form is kept.
    TextOrTextSecret clientSecretPrompt = Prompt.builder()
        .instruction(BAASMessages.from("PROMPT_EUSC_CLIENT_SECRET"), Prompt.Type.TRANSIENT_PASSWORD)
        .build().prompt(console);
    TextSecret clientSecret = clientSecretPrompt != null ? clientSecretPrompt.getSecret() : null;
    String appId = promptRequired("PROMPT_EUSC_APP_ID");
    // Scope may be left empty; the call passes a fixed default string along with the console.
    String scope = Prompt.builder().instruction(BAASMessages.from("PROMPT_EUSC_SCOPE")).build()
        .allowEmptyValuePrompt(console, "OracleDBDB_ACCESS_SCOPE");
    return ConfigurationMap.builder()
        .add(EUSC_DOMAIN_URL_OPTION, domainUrl)
        .add(EUSC_APP_ID_OPTION, appId)
        .add(BAASEndUserSecurityContextSetup.oauthConfiguration(domainUrl, clientId, clientSecret, scope))
        .build();
  }

  /**
   * Returns the entered text, or null when the prompt returns no result.
   */
  private String promptRequired(String messageId) throws Exception {
    TextOrTextSecret promptResult = Prompt.builder().instruction(BAASMessages.from(messageId)).build()
        .prompt(console);
    return promptResult != null ? promptResult.getText() : null;
  }

  /**
   * Copies only the options listed in `COMMAND_OPTIONS` that the request actually carries, each
   * read as a String.
   */
  private SecureConfiguration commandOptions(CommandLineInterface.Request request) {
    ConfigurationMap.Builder cmdOptions = ConfigurationMap.builder();
    for (String option : COMMAND_OPTIONS) {
      if (request.option(option).isPresent()) {
        cmdOptions.add(option, request.option(option).as(String.class));
      }
    }
    // An explicit `--config` wins; otherwise the absolute default folder is used, so later steps
    // always see an absolute path.
    if (!request.option("config").isPresent()
        && defaultConfigFolder != null) {
      cmdOptions.add("config",
          defaultConfigFolder.toAbsolutePath().toString());
      request.log()
          .fine("Adding command line options - Key: config"
              + " Value: " + defaultConfigFolder.toAbsolutePath().toString());
    }
    return cmdOptions.build();
  }

  /**
   * Returns true as soon as any one of `NON_INTERACTIVE_INSTALL_OPTIONS` is present.
   */
  static boolean hasNonInteractiveInstallOption(SecureConfiguration cmdLineOptions) {
    for (String option : NON_INTERACTIVE_INSTALL_OPTIONS) {
      if (cmdLineOptions.containsKey(option)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reports every missing option in one message; for example, `--admin-user` alone gives
   * "requires: --password-stdin, --feature-fusabase".
   */
  static void validateNonInteractiveInstallOptions(SecureConfiguration cmdLineOptions)
      throws InstallerException {
    StringBuilder missing = new StringBuilder();
    for (String option : REQUIRED_NON_INTERACTIVE_INSTALL_OPTIONS) {
      if (!cmdLineOptions.containsKey(option)) {
        if (missing.length() > 0) {
          missing.append(", ");
        }
        missing.append("--").append(option);
      }
    }
    if (missing.length() > 0) {
      throw new InstallerException("Non-interactive Fusabase installation requires: " + missing);
    }
    // The feature value must be exactly "true" or "false"; the comparison is case sensitive, so
    // "TRUE" is rejected.
    String featureBaas = cmdLineOptions.get(FEATURE_BAAS_OPTION);
    if (!"true".equals(featureBaas) && !"false".equals(featureBaas)) {
      throw new InstallerException("Option --" + FEATURE_BAAS_OPTION + " must be either true or false");
    }
  }

  /**
   * Builds the fixed product metadata that install and uninstall merge ahead of the user's
   * options.
   */
  private SecureConfiguration requiredParameters() {
    return ConfigurationMap.builder()
        .add("product.name", BAASMessages.get("PRODUCT_NAME"))
        .add("product.abbreviation", BAAS_ABBRV_INTERNAL)
        .add("product.version", prodVersion())
        .add("schema.name", schemaName())
        .build();
  }

  private String prodVersion() {
    return BAASMessages.get("PRODUCT_VERSION");
  }

  private String schemaName() {
    return SCHEMA_NAME;
  }

  /**
   * Adds `install.type` with the internal abbreviation, rebuilds a configuration from that map
   * together with the original settings, and has `LocalConfigSetup` write it.
   */
  private void updateConfiguration(SecureConfiguration installSettings) throws Exception {
    installSettings.toMap().put("install.type", new TextImpl(BAAS_ABBRV_INTERNAL));
    SecureConfiguration updatedSettings = ConfigurationMap.from(installSettings.toMap())
        .modify().add(installSettings).build();
    LocalConfigSetup localConfig = new LocalConfigSetup(commandLineLog, settings, updatedSettings,
        null);
    localConfig.updateConfiguration();
  }

  /**
   * Offers two uninstall choices, removing metadata and components or keeping metadata, with "1"
   * passed as the default answer, and returns the chosen text or null.
   */
  private String promptUninstallOptions() throws Exception {
    Prompt continuePrompt = Prompt.builder()
        .headingInstruction(BAASMessages.from("HDR_PROMPT_UNINSTALL_OPTION"))
        .addOption(BAASMessages.from("OPT_UNINSTALL_METADATA_AND_COMPONENTS"))
        .addOption(BAASMessages.from("OPT_UNINSTALL_KEEP_METADATA")).build();
    TextOrTextSecret promptResult = continuePrompt.prompt(console, "1");
    return promptResult != null ? promptResult.getText() : null;
  }

  /**
   * These are the options `commandOptions` looks for; `log-folder` is collected here but does not
   * trigger non-interactive install.
   */
  private static final List<String> COMMAND_OPTIONS = List.of(
      LOG_FOLDER_OPTION,
      "db-pool",
      "admin-user",
      "password-stdin",
      FEATURE_BAAS_OPTION,
      SECRET_ENC_KEY_STDIN_OPTION);

  /**
   * The presence of any of these keys selects non-interactive install in `install`.
   */
  private static final List<String> NON_INTERACTIVE_INSTALL_OPTIONS = List.of(
      "db-pool",
      "admin-user",
      "password-stdin",
      FEATURE_BAAS_OPTION,
      SECRET_ENC_KEY_STDIN_OPTION);

  /**
   * Required subset for non-interactive install; `db-pool` and `secret-enc-key-stdin` remain
   * optional.
   */
  private static final List<String> REQUIRED_NON_INTERACTIVE_INSTALL_OPTIONS = List.of(
      "admin-user",
      "password-stdin",
      FEATURE_BAAS_OPTION);

  /**
   * Declares the command tree: `install` declares all six options, while `uninstall` and
   * `enable-dds` declare only `--log-folder`; the final `endCommand` closes the root `fusabase`
   * command.
   */
  private static final CommandLineInterface BAAS_CLI = CommandLine.cli().modify()
      .startCommand(BAAS_COMMAND, BAASMessages.from("BAAS_COMMAND_DESCRIPTION"))
      .startCommand(INSTALL_SUBCOMMAND, BAASMessages.from("BAAS_INSTALL_DESCRIPTION"))
      .option(CommandLineInterface.Option.builder(LOG_FOLDER_OPTION,
          InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
          OptionArguments.FOLDER))
      .option(CommandLineInterface.Option.builder("db-pool",
          InstallCommandLineMessages.from("DESCRIP_DB_POOL_OPTION"),
          OptionArguments.DB_POOL))
      .option(CommandLineInterface.Option.builder("admin-user",
          BAASMessages.from("DESCRIP_ADMIN_USER_OPTION"),
          OptionArguments.STRING))
      .option(CommandLineInterface.Option.builder("password-stdin",
          InstallCommandLineMessages.from("DESCRIP_PASSWORD_STDIN_OPTION")))
      .option(CommandLineInterface.Option.builder(FEATURE_BAAS_OPTION,
          BAASMessages.from("BAAS_CONFIGURATION_LEVEL_DESCRIPTION"),
          OptionArguments.STRING))
      .option(CommandLineInterface.Option.builder(SECRET_ENC_KEY_STDIN_OPTION,
          BAASMessages.from("BAAS_ENCRYPTION_KEY_DESCRIPTION")))
      .endCommand()
      .startCommand(UNINSTALL_SUBCOMMAND, BAASMessages.from("BAAS_UNINSTALL_DESCRIPTION"))
      .option(CommandLineInterface.Option.builder(LOG_FOLDER_OPTION,
          InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
          OptionArguments.FOLDER))
      .endCommand()
      .startCommand(ENABLE_EUSC_SUBCOMMAND, BAASMessages.from("BAAS_ENABLE_EUSC_DESCRIPTION"))
      .option(CommandLineInterface.Option.builder(LOG_FOLDER_OPTION,
          InstallCommandLineMessages.from("DESCRIP_LOG_FOLDER_OPTION"),
          OptionArguments.FOLDER))
      .endCommand()
      .endCommand()
      .build();
}
