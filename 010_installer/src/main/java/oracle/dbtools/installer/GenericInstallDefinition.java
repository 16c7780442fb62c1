package oracle.dbtools.installer;

import java.sql.Connection;

/**
 * Database-backed version and state contract for a generically installed feature.
 */
public interface GenericInstallDefinition {
	/**
	 * Reads the feature state stored in the database.
	 * @param connection open connection used to query the current state
	 * @return the current version/status pair
	 * @throws Exception when the state cannot be read or decoded
	 */
	GenericSchemaState readState(Connection connection) throws Exception;

	/**
	 * Builds the database-side operation that records a status and version.
	 * @param status state to write
	 * @param version version qualified by the state write
	 * @return a Scripts object representing one step in the target database scripts
	 */
	Scripts stateScripts(GenericSchemaState.Status status, String version);
}
