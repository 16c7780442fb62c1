/*
 * Rules reach stored documents through this by slash path, reading one with get() or testing it
 * with exists().
 */
package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;

/** Looks up documents by path ("users/u1") for get() and exists() in rules. */
public interface DataSource {

	/** The document, or null when it cannot be read. */
	JsonNode get(String path);

	boolean exists(String path);
}
