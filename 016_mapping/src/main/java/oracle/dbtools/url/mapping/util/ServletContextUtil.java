package oracle.dbtools.url.mapping.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;

public class ServletContextUtil {

	
	/**
	 * Utility to determine if the current mapping is to the APEX router
	 * @param request the current request
	 * @return true when the mapping is a database mapping to the APEX router
	 */
    public static boolean isApexRouterRequest(HttpServletRequest request) {
			Services services = ServletRequests.getInstance().services(request);
			URLMapping mapping = services.acquire(URLMapping.class);
            // instanceof is false for a null mapping, so a missing mapping yields false.
            return (mapping instanceof DatabaseURLMappingBase && ((DatabaseURLMappingBase) mapping).isApexRouterMapping());
    }
    
    /**
     * Checks the schema of the DataSourceIdentifier of the mapped target
	 * @param request the current request
	 * @return Boolean isSchemaLess true : when the mapped schema is null or empty, or no database mapping is found
	 */
	public static Boolean isSchemaLess(HttpServletRequest request){
		Boolean isSchemaLess = true;
		try {
			ServletRequests requests = ServletRequests.getInstance();
			Services services = requests.services(request);
			URLMapping urlMapping = services.acquire(URLMapping.class);
			// Mappings that are not database mappings leave the result true.
			if (urlMapping != null && urlMapping instanceof DatabaseURLMappingBase){
				DatabaseURLMappingBase dbURLMapping = (DatabaseURLMappingBase) urlMapping;
				DataSourceTarget target = dbURLMapping.target();
				DataSourceIdentifier id = target.id();
				String schema = id.schema();
				// An empty schema string counts as schema-less, the same as null.
				isSchemaLess = schema == null || "".equals(schema);
			}
		}
		catch (DependencyInjectionException e) {}
		// When the URLMapping cannot be acquired, the exception is swallowed and the default of
		// true is returned.
		return isSchemaLess;
	}
	
	/**
	 * Checks whether connection is to CDB
	 * @deprecated
	 * @param conn the connection to check
	 * @return true when the current container is CDB$ROOT
	 * @throws SQLException 
	 */
	@Deprecated
	public static Boolean isCDB(Connection conn) throws SQLException {
		Boolean result = false;
		Integer dbMajorVersion = 0;
		dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
		// Databases below major version 12 return false without running the query.
		if (dbMajorVersion >= 12) {
			try (PreparedStatement stmt = conn.prepareStatement("select SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID') con_id FROM DUAL");
					ResultSet rs = stmt.executeQuery();) {
				// With no row, the result stays false; only the first column, the container name,
				// is compared.
				if (rs.next()){
					String container = rs.getString(1);
					if ("CDB$ROOT".equals(container)) {
						result = true;
					}
				}
			} catch (SQLException e) {
				throw e;
			}
		}
		return result;
	}
	
}
