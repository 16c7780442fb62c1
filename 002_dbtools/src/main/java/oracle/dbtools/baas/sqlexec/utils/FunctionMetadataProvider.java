/*
 * Supplies the signatures for a target name; the translator answers an empty list with 404.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.sql.SQLException;
import java.util.List;

interface FunctionMetadataProvider {

    List<RpcFunctionMetadata> functions(String target) throws SQLException, QueryRequestException;
}
