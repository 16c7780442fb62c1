package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Executes generic install/upgrade scripts inside an existing pluggable database.
 */
public class GenericPDBInstall extends InstallerCommonBase {

	private static final String TEAM_ORDER_SUFFIX = "_order.xml";
	private static final String XML_SUFFIX = ".xml";
	private final GenericInstallDefinition definition;
	private final String administratorUser;
	private final String resourceRoot;

	GenericPDBInstall(Log log, SecureConfiguration params,
			GenericInstallDefinition definition) throws IOException {
		super(
				Boolean.valueOf(params.get("pdb.disable.lockdown")),
				InstallerLog.builder(log)
						.logFolder(params.get("log.folder"))
						.processType(params.get("installer"))
						.build());
		this.definition = definition;
		this.administratorUser = params.get("sys.user");
		String abbreviation = params.get("product.abbreviation");
		// Resource paths resolve under the lowercased abbreviation with a trailing slash, e.g.
		// "XY" gives "xy/". With no abbreviation the root is empty.
		this.resourceRoot = abbreviation == null ? "" : abbreviation.toLowerCase() + "/";
	}

	/**
	 * Selects the common generic installer flow and optional no-op/skip behavior.
	 */
	public void process(SecureConfiguration params) throws InstallerException {
		String installType = params.get("installer");
		if (installType != null) {
			switch (installType) {
				case "install":
				case "upgrade":
				case "repair":
				case "uninstall":
				case "validate":
					// Validate runs the repair scripts and reports repair messages.
					if ("validate".equalsIgnoreCase(installType)) {
						installType = "repair"; // validate converts to repair
					}
					subCommand(params, installType);
					break;
				case "none":
					installerLog.log().info(InstallerMessages.format("GENERIC_NO_OP",
							params.get("product.name"),
							params.get("db.name"),
							params.get("schema.version"),
							params.get("product.version")));
					return; // nothing to do
				case "skip":
					return; // skipped without any output
				default:
					throw new InstallerException(InstallerMessages.format("ERR_GENERIC_UNKNOWN_INSTALL_ACTION", installType));
			}
		} else {
			throw new InstallerException(InstallerMessages.get("ERR_GENERIC_NULL_INSTALLTYPE"));
		}
	}

	/**
	 * Runs one generic install lifecycle command.
	 *
	 * @param installType install, upgrade, uninstall, or repair
	 */
	private void subCommand(SecureConfiguration params, String installType) throws InstallerException {
		String prodAbbr = params.get("product.abbreviation");
		if (prodAbbr == null) {
			throw new InstallerException(InstallerMessages.format("ERR_GENERIC_MISSING_PROD_ABBR", installType));
		}

		String dbName = params.get("db.name");
		String dbVersion = params.get("db.version");

		SecureConfiguration lockdownMap = null;
		Exception primary = null;
		// The inner finally runs before these resources close, so lockdown is restored while the
		// connection is still open.
		try (Connection conn = getConnection(params); // get a new connection for this session to DB
			 BufferedOutputStream bos = installerLog.outputToFile(installerLog.getLogFile())) {
			try {
				installerLog.logHeader(bos,
						installType,
						params.get("schema.version"),
						params.get("db.product"),
						dbVersion,
						params.get("product.name"),
						params.get("product.abbreviation"),
						params.get("product.version"));
				showProcessingMessage(installType, params);
				// If an earlier step throws, lockdownMap is still null when the finally block
				// passes it on.
				lockdownMap = checkDisablePdbLockDown(conn, dbName, dbVersion, installType);

				long lprocessTime = Instant.now().toEpochMilli();
				executeScripts(conn, bos, params, installType);
				completedProcess(bos, installType, params.get("product.name"),
						params.get("product.version"), lprocessTime);
			} catch (Exception e) {
				// Keeps the first failure so that a cleanup error can be attached to it instead of
				// replacing it.
				primary = e;
				if (e instanceof InstallerException) {
					throw (InstallerException) e;
				} else {
					throw new InstallerException(e);
				}
			} finally {
				try {
					checkEnablePdbLockDown(conn, dbName, lockdownMap, installType);
					bos.flush();
				} catch (Exception cleanupError) {
					// With no earlier failure, a cleanup error propagates and the outer catch
					// wraps it.
					if (primary == null) {
						throw cleanupError;
					}
					primary.addSuppressed(cleanupError);
				}
			}
		} catch (Exception e) {
			if (e instanceof InstallerException) {
				throw (InstallerException) e;
			} else {
				throw new InstallerException(e);
			}
		}
	}

	/**
	 * Executes the scripts for the install type and, when the failure-state policy requires it,
	 * records an error state after a failure.
	 *
	 * @param connection connection to run scripts against
	 * @param output stream for logging
	 * @param params configuration parameters
	 * @param installType INSTALL | UPGRADE | UNINSTALL | REPAIR
	 * @throws Exception thrown by internal run of scripts
	 */
	void executeScripts(Connection connection,
						BufferedOutputStream output,
						SecureConfiguration params,
						String installType) throws Exception {
		// Only install, upgrade and uninstall have a working status. Repair maps to null, so
		// failure-state tracking is never armed for it.
		GenericSchemaState.Status workingStatus = switch (installType) {
			case "install" -> GenericSchemaState.Status.INSTALLING;
			case "upgrade" -> GenericSchemaState.Status.UPGRADING;
			case "uninstall" -> GenericSchemaState.Status.UNINSTALLING;
			default -> null;
		};
		FailureProgress progress = new FailureProgress();
		progress.version = params.get("schema.version");
		// Under ORDS_COMPATIBLE, initialState stays null, so no error state is ever written.
		if (workingStatus != null
				&& GenericFailureStatePolicy.from(params) == GenericFailureStatePolicy.WRITE_AND_ENFORCE_ERROR_STATE) {
			if (definition == null) {
				throw new InstallerException(InstallerMessages.format("ERR_GENERIC_MISSING_DEFINITION"));
			}
			// An install's working state carries the product version being installed. Upgrade and
			// uninstall carry the installed schema version.
			String initialVersion = workingStatus == GenericSchemaState.Status.INSTALLING
					? params.get("product.version") : progress.version;
			// An empty version leaves initialState null, which turns tracking off for this run.
			if (!NullOrEmpty.nullOrEmpty(initialVersion)) {
				progress.initialState = definition.stateScripts(workingStatus, initialVersion);
				// Exactly one script is required, because runTrackedGroups compares only the first
				// script.
				if (progress.initialState.getScripts() == null || progress.initialState.getScripts().size() != 1) {
					throw new InstallerException(InstallerMessages.get("ERR_GENERIC_INVALID_STATE_SCRIPT_COUNT"));
				}
			}
		}
		try {
			if ("upgrade".equals(installType)) {
				upgradeSubcommand(connection, output, params, progress);
			} else {
				// An uninstall with a known schema version writes UNINSTALLING before the team
				// scripts. It goes through runTrackedGroups so it can match initialState and arm
				// error recording.
				if (definition != null && "uninstall".equals(installType)
						&& !NullOrEmpty.nullOrEmpty(params.get("schema.version"))) {
					runTrackedGroups(connection, output,
							List.of(definition.stateScripts(GenericSchemaState.Status.UNINSTALLING,
									params.get("schema.version"))),
							progress);
				}
				String prodAbbr = params.get("product.abbreviation");
				List<String> teams = getTeamOrderList(installType, prodAbbr);
				// A null team list runs nothing. A listed team whose descriptor yields no scripts
				// fails the command.
				if (teams != null) {
					for (String team : teams) {
						installerLog.logSubHeader(output, params.get("db.name"),
								params.get("db.version"),
								team);
						Scripts scripts = getScripts(team, installType, prodAbbr, params);
						if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
							runTrackedGroups(connection, output, List.of(scripts), progress);
						} else {
							throw new IOException(InstallerMessages.format("ERR_GENERIC_MISSING_SCRIPTS", installType, team));
						}
					}
				}
			}
		} catch (Exception error) {
			String message = InstallerMessages.format("LOG_GENERIC_OPERATION_FAILED",
					params.get("product.name"), installType, progress.version, error.getMessage());
			installerLog.log().severe(message);
			try {
				installerLog.writeLog(output, message);
			} catch (IOException logError) {
				error.addSuppressed(logError);
			}
			// An error state is recorded only after this command's working-state script has run,
			// so earlier failures leave the stored state untouched. workingSaved implies
			// initialState, which implies a non-null start status for the switch.
			if (progress.workingSaved) {
				GenericSchemaState.Status errorStatus = switch (workingStatus) {
					case INSTALLING -> GenericSchemaState.Status.INSTALL_ERROR;
					case UPGRADING -> GenericSchemaState.Status.UPGRADE_ERROR;
					default -> GenericSchemaState.Status.UNINSTALL_ERROR;
				};
				recordFailure(connection, output, workingStatus, errorStatus, error);
			}
			// The original error is always rethrown. Problems while recording the failure are
			// attached to it as suppressed exceptions.
			throw error;
		}
	}

	/** Mutable failure progress reused across upgrade scripts and checkpoints. */
	private static final class FailureProgress {
		private Scripts initialState;
		private boolean workingSaved;
		private String version;
	}

	/**
	 * Runs upgrade XML phases and normal-team scripts and executes checkpoints.
	 */
	private void upgradeSubcommand(Connection connection, BufferedOutputStream output, SecureConfiguration params,
			FailureProgress progress) throws Exception {
		GenericUpgradeVersionsXML upgradeXML = GenericUpgradeVersionsXML.getUpgradeVersions(clResources, params,
				resourceRoot, params.get("schema.version"));
		Scripts checkpoint = upgradeXML.getUpdateVersionScripts();
		// Checkpoint arguments are checked before any script runs, because each version overwrites
		// arguments 0 and 1.
		if (checkpoint != null && checkpoint.getScripts() != null && !checkpoint.getScripts().isEmpty()) {
			List<String> arguments = checkpoint.getScripts().get(0).getArgs();
			if (arguments == null || arguments.size() < 2) {
				throw new IOException(InstallerMessages.get("ERR_GENERIC_CHECKPOINT_ARGUMENTS"));
			}
		}
		if (upgradeXML.getInitialScripts() != null) {
			// Only the init phase is tracked, so an upgrade's working-state script is expected
			// there. Version folders and checkpoints run untracked.
			runTrackedGroups(connection, output, List.of(upgradeXML.getInitialScripts()), progress);
		}

		// Versions run in manifest order and include only those newer than the installed schema
		// version.
		for (Map.Entry<String, List<String>> entry : upgradeXML.getVersionFolders().entrySet()) {
			for (String folder : entry.getValue()) {
				Scripts scripts = new ScriptXML("upgrade.xml", folder, params).getScripts(clResources, resourceRoot);
				runGroups(connection, output, List.of(scripts));
			}

			if (checkpoint != null && checkpoint.getScripts() != null && !checkpoint.getScripts().isEmpty()) {
				List<String> arguments = checkpoint.getScripts().get(0).getArgs();
				// The same argument list is mutated in place for every version, e.g. ["UPGRADING",
				// "2.1"] and then ["UPGRADING", "3.0"].
				arguments.set(0, GenericSchemaState.Status.UPGRADING.name());
				arguments.set(1, entry.getKey());
				runGroups(connection, output, List.of(checkpoint));
				// Advances only after the checkpoint succeeds, so a later failure reports the last
				// completed checkpoint version.
				progress.version = entry.getKey();
				installerLog.log("Completed " + params.get("product.name") + " checkpoint " + entry.getKey());
			}
		}

		if (upgradeXML.getFinalScripts() != null) {
			runGroups(connection, output, List.of(upgradeXML.getFinalScripts()));
		}
	}

	/**
	 * Runs tracked groups one invocation at a time, detecting the identity of the initial script.
	 */
	private void runTrackedGroups(Connection connection, BufferedOutputStream output, List<Scripts> groups,
			FailureProgress progress) throws Exception {
		// Once the working state is saved, or when nothing is tracked, each group runs as a whole.
		if (progress.initialState == null || progress.workingSaved) {
			runGroups(connection, output, groups);
			return;
		}
		Scripts.ScriptInfo initial = progress.initialState.getScripts().get(0);
		for (Scripts group : groups) {
			for (Scripts.ScriptInfo script : group.getScripts()) {
				// Each script runs as its own one-script group, so the working-state match is seen
				// as soon as that script completes rather than after the whole group.
				Scripts single = new Scripts(group.getFolder());
				single.setScriptType(group.getScriptType());
				single.setLogPath(group.getLogPath());
				single.create(script.getName(), script.getArgs(), script.getNLSDescription(), script.getFilePath());
				runGroups(connection, output, List.of(single));
				// A match needs the same normalized path and equal arguments. Argument 1 of the
				// working-state script is taken as the stored version.
				if (scriptPath(group, script).equals(scriptPath(progress.initialState, initial))
						&& Objects.equals(script.getArgs(), initial.getArgs())) {
					progress.workingSaved = true;
					progress.version = initial.getArgs().get(1);
				}
			}
		}
	}

	private static Path scriptPath(Scripts group, Scripts.ScriptInfo script) {
		// A script's own file path overrides the group folder, e.g. folder "upgrade/" and name
		// "a.sql" give "upgrade/a.sql". Normalizing makes "x/./a.sql" equal "x/a.sql".
		String folder = script.getFilePath() == null ? group.getFolder() : script.getFilePath();
		return Paths.get(folder).resolve(script.getName()).normalize();
	}

	/**
	 * Runs already-built generic script groups.
	 *
	 * @param groups script groups to run in supplied order
	 */
	protected void runGroups(Connection connection, BufferedOutputStream output, List<Scripts> groups)
			throws Exception {
		for (Scripts scripts : groups) {
			// Groups run in list order, one runner each. The first group that throws stops the
			// rest.
			InstallerRunner.builder(installerLog, scripts)
					.administratorUser(administratorUser)
					.build()
					.executeScripts(clResources, connection, output, resourceRoot);
		}
	}

	/** Records the failed generic lifecycle operation after rolling back the user transaction. */
	private void recordFailure(Connection connection, BufferedOutputStream output,
			GenericSchemaState.Status working, GenericSchemaState.Status failure, Exception original) {
		try {
			// Uncommitted work from the failed script is discarded before the stored state is
			// read.
			connection.rollback();
			GenericSchemaState saved = definition.readState(connection);
			// Writes the error state only while the stored status is still this command's working
			// status, and keeps the stored version. Any other status is left as found.
			if (saved.status() == working) {
				runGroups(connection, output, List.of(definition.stateScripts(failure, saved.version())));
				installerLog.log(InstallerMessages.format("LOG_GENERIC_STATE_UPDATE_FAILED", resourceRoot,
						saved.version(), failure, original.getMessage()));
			}
		} catch (Exception stateError) {
			original.addSuppressed(stateError);
			String message = InstallerMessages.format("ERR_GENERIC_FAILURE_STATE_UPDATE", original.getMessage(),
					stateError.getMessage());
			installerLog.log().severe(message);
			try {
				installerLog.writeLog(output, message);
			} catch (IOException logError) {
				original.addSuppressed(logError);
			}
		}
	}

	/**
	 * Formats generic elapsed-time messages for each lifecycle command.
	 */
	private void completedProcess(BufferedOutputStream bos,
								  String installType,
								  String prodName,
								  String prodVer,
								  long lprocessTime)
			throws IOException {
		// The result's epoch millis equal the elapsed time, e.g. a start of 1000 and a now of 4500
		// give 3500.
		Instant elasped = Instant.now().minusMillis(lprocessTime);
		String elapsedTime = formatElapsedTime(elasped.toEpochMilli());

		String msg = "";
		// Only the four lifecycle commands reach here, because process maps validate to repair.
		switch (installType) {
			case "install":
				msg = InstallerMessages.format("CLI_INSTALL_COMPLETED", prodName, prodVer, elapsedTime);
				break;
			case "upgrade":
				msg = InstallerMessages.format("CLI_UPGRADE_COMPLETED", prodName, prodVer, elapsedTime);
				break;
			case "uninstall":
				msg = InstallerMessages.format("CLI_UNINSTALL_COMPLETED", prodName, elapsedTime);
				break;
			case "repair":
				// The repair message has no elapsed time.
				msg = InstallerMessages.format("CLI_REPAIR_COMPLETED", prodName, prodVer);
				break;
		}

		installerLog.log().info(msg);
		installerLog.writeLog(bos, msg);
	}

    /**
     * Gets the scripts contained in the descriptor file for the specified team.
     *
     * @param team name of the team to be installed
	 * @param installType INSTALL | UPGRADE | UNINSTALL | REPAIR
     * @param prodAbbr string to be used to get the scripts for this team
     * @return Scripts containing scripts and their arguments for the team
     * @throws IOException thrown from attempt to read the descriptor file
     */
    private Scripts getScripts(String team, String installType, String prodAbbr, SecureConfiguration params)
            throws IOException {
		// Descriptors are at "<abbr>/<type>/<team>/<type>.xml", e.g. team "core" on install reads
		// "xy/install/core/install.xml".
		String baseDir = prodAbbr.toLowerCase() + File.separator;
		String procType = installType.toLowerCase();
        String fileName = procType + XML_SUFFIX;
        String teamFolder = Paths.get(procType).resolve(team).toString() + File.separator;

		return new ScriptXML(fileName, teamFolder, params).getScripts(clResources, baseDir);
    }

	/**
     * Gets the ordered list of teams from the team order descriptor for installType.
     *
	 * @param installType INSTALL | UPGRADE | UNINSTALL | REPAIR
     * @param prodAbbr string used to locate the descriptor
     * @return List of teams containing scripts
     * @throws IOException thrown from attempt to read the descriptor file
     */
	private List<String> getTeamOrderList(String installType, String prodAbbr) throws IOException {
		String procType = installType.toLowerCase();
		String baseDir = prodAbbr.toLowerCase() + File.separator;

		Path processPath = Paths.get(procType);
		// For example, an install reads "install/install_order.xml" under the lowercased
		// abbreviation folder.
		String filename = procType + TEAM_ORDER_SUFFIX;
		String filePath = processPath.resolve(filename).toString();

		return new TeamOrder().getTeamOrder(clResources, filePath, baseDir);
    }

	/**
	 * Emits the start message for the selected generic lifecycle command.
	 */
	private void showProcessingMessage(String opr,
									   SecureConfiguration params) {
		String prodName = params.get("product.name");
		String prodVer = params.get("product.version");
		String dbName = params.get("db.name");

		String key = "";
		if ("install".equalsIgnoreCase(opr)) {
			key =  "GENERIC_INSTALL";
		} else if ("upgrade".equalsIgnoreCase(opr)) {
			key =  "GENERIC_UPGRADE";
		} else if ("uninstall".equalsIgnoreCase(opr)) {
			key =  "GENERIC_UNINSTALL";
		} else if ("repair".equalsIgnoreCase(opr)) {
			key =  "GENERIC_REPAIR";
		}

		// The upgrade message also takes the installed schema version as the starting version.
		String msg = "upgrade".equalsIgnoreCase(opr)
				? InstallerMessages.format(key, prodName, params.get("schema.version"), prodVer, dbName)
				: InstallerMessages.format(key, prodName, prodVer, dbName);
		installerLog.log().info(msg);
	}

	/**
	 * Creates a builder for a generic PDB installer.
	 *
	 * @return the builder to use.
	 */
	public static Builder builder(Log log, SecureConfiguration params) throws IOException {
		return new Builder(log, params);
	}

	/**
	 * Builds a configured generic PDB installer.
	 */
	public static class Builder {
		private final Log log;
		private final SecureConfiguration params;
		private GenericInstallDefinition definition;

		/**
		 * Creates a Builder.
		 *
		 * @param log the log object for this installer
		 */
		Builder(Log log, SecureConfiguration params) {
			this.log = log;
			this.params = params;
		}

		/**
		 * Builds a new {@link GenericPDBInstall} object and runs the configured process.
		 *
		 * @return the resulting GenericPDBInstall.
		 */
		public GenericPDBInstall build()
				throws Exception {
			// Building also runs the whole lifecycle command, and any failure propagates from
			// here.
			GenericPDBInstall installer = new GenericPDBInstall(log, this.params, this.definition);
			installer.process(this.params);
			return installer;
		}

		/**
		 * @param definition feature state definition used for failure-state tracking
		 * @return this builder
		 */
		public Builder definition(GenericInstallDefinition definition) {
			// Without a definition, install, upgrade and uninstall fail under
			// WRITE_AND_ENFORCE_ERROR_STATE.
			this.definition = definition;
			return this;
		}
	}
}
