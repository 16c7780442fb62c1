/*
 * Reads published service definitions and privilege data from the ords_metadata views over one
 * JDBC connection, and maps each row into Service, Privilege or PrivilegeMapping records. Service
 * queries run under a tracing span; in every method SQL errors are logged and rethrown through
 * JDBCServletResponseExceptions.handle, while other exceptions are logged as severe and rethrown
 * unchanged. Lookups that take a list remove duplicates and nulls, seed a result map with an empty
 * list per key, then query in batches of 250 with bind markers generated per batch. Table-like
 * objects can also receive a synthetic POST vectorSearch service, appended after the regular
 * services.
 */
package oracle.dbtools.url.mapping.metadata;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.ocs.configuration.ConfigEnums;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds no cache, so every call issues fresh queries against the database.
 */
public class DbMetadataLoader implements MetadataLoader {


	private final Log   log;
	/**
	 * Supplied by the caller and may be null; this class closes only the statements and result
	 * sets it opens, never the connection.
	 */
	private final Connection conn;



	public DbMetadataLoader (Log  log, Connection conn) {
		this.log = log;
		this.conn = conn;
	}

	@Override
	public List<Service> getServices() {
		// An empty path selects PUBLISHED_SERVICE, which returns every published service and needs
		// no bind variable.
		return getServices("");
	}

	@Override
	public List<Service> getServices(long offset, long limit) {
		// A non-positive limit returns an immutable empty list before the connection is checked,
		// whereas a null connection below returns a fresh mutable list.
		if (limit <= 0) {
			return List.of();
		}

		List<Service> services = new ArrayList<>();
		if (conn == null) {
			return services;
		}

		// A negative offset is treated as 0; row_number() is 1-based, so the first wanted row is
		// offset + 1.
		long safeOffset = Math.max(0, offset);
		// Example: offset 20 and limit 10 bind the inclusive range 21 to 30; with offset
		// Long.MAX_VALUE - 5 and limit 10 the upper bound is clamped to Long.MAX_VALUE.
		long firstRow = safeOffset + 1;
		// clamp the upper row bound to avoid long overflow
		long lastRow = safeOffset > Long.MAX_VALUE - limit ? Long.MAX_VALUE : safeOffset + limit;
		// The same span name is used by getServices(String).
		Span span = OrdsTracer.tracer().spanBuilder("get-services").startSpan();
		try (Scope ignored = span.makeCurrent();
				PreparedStatement ps = conn.prepareStatement(PUBLISHED_SERVICE_PAGED)) {
			ps.setLong(1, firstRow);
			ps.setLong(2, lastRow);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					BigDecimal moduleId = rs.getBigDecimal("id");
					String name = rs.getString("name");
					String basePath = rs.getString("base_path");
					// The paged query returns only id, name and base_path, so each record
					// describes a module: method is fixed to GET, privilege granularity to MODULE,
					// counts are 0 and the other fields are null.
					services.add(new Service(
							moduleId,
							null,
							null,
							name,
							basePath,
							null,
							Method.GET,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							0,
							0,
							null,
							PrivilegeGranularity.MODULE));
				}
			}
		} catch (SQLException e) {
			// SQL failures are recorded on the span and converted by handle; the finally block
			// still ends the span.
			log.warning("Cannot get paged service definitions: %s".formatted(e.getMessage()));
			OrdsTracer.recordSpanError(span, e);
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			// Only unchecked exceptions can arrive here, because SQLException is caught first, so
			// rethrowing e needs no throws clause.
			log.severe("Cannot get paged service definitions: %s".formatted(e.getMessage()));
			OrdsTracer.recordSpanError(span, e);
			throw e;
		} finally {
			span.end();
		}
		return services;
	}

	@Override
	public List<Service> getServices(String path) {

		List<Service> services = new ArrayList<>();
		if (conn == null) {
			return services;
		}


		Span span = OrdsTracer.tracer().spanBuilder("get-services").startSpan();

		try (Scope ignored = span.makeCurrent()){
			String query;
			int variableCount = 0;
			// A null or empty path lists all published services; any other path uses SERVICE,
			// whose single bind keeps services whose normalised base path is a prefix of the path,
			// e.g. base_path "hr" becomes "/hr/" and matches "/hr/employees/".
			if (path == null || path.isEmpty()) {
				query = PUBLISHED_SERVICE;
			} else {
				query = SERVICE;
				variableCount = 1;
			}
			try (PreparedStatement ps = conn.prepareStatement(query)) {
				// Binds the path to each placeholder; the loop runs zero or one time, matching
				// variableCount.
				for (int i=1; i<= variableCount; ++i) {
					ps.setString(i, path);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String name = rs.getString("name");
						String basePath = rs.getString("base_path");
						String pattern = rs.getString("pattern");
						BigDecimal moduleId = rs.getBigDecimal("module_id");
						BigDecimal templateId = rs.getBigDecimal("template_id");
						BigDecimal handlerId = rs.getBigDecimal("handler_id");
						String method = rs.getString("method");
						String sourceType = rs.getString("source_type");
						String privilegeName = rs.getString("privilege_name");
						String preHook = rs.getString("pre_hook");
						// getInt returns 0 for SQL NULL, so a missing items_per_page or priority
						// becomes 0.
						int limit = rs.getInt("items_per_page");
						// Read as Object so both a Clob and any other value type can be handled
						// below.
						Object sourceHeadValue = rs.getObject("source_head");
						int priority = rs.getInt("priority");
						String objectType = rs.getString("type");

						// Starts as "", so a null source column yields an empty string rather than
						// null.
						String source = "";

						// From a Clob only the first 255 characters are taken, and a zero-length
						// Clob leaves source empty; the Clob is closed in finally whether or not
						// the read succeeds.
						if (sourceHeadValue instanceof Clob sourceHeadClob) {
							try {
								if (sourceHeadClob.length() != 0) {
									source = sourceHeadClob.getSubString(1, 255);
								}
							} finally {
								Closeables.close(sourceHeadClob);
							}
						} else if (sourceHeadValue != null) {
							source = sourceHeadValue.toString();
						}

						// The privilege name becomes a single-element list of a name-only
						// Privilege; a null name leaves the list null.
						List<Privilege> privilege = (privilegeName == null ? null : List.of(getPrivilege(privilegeName)));

						// An IllegalArgumentException while building this row, such as
						// Method.valueOf on a method name with no matching constant, is logged and
						// skips only this row instead of failing the whole load.
						try {
							Service service = new Service(
									moduleId,
									templateId,
									handlerId,
									name,
									basePath,
									pattern,
									Method.valueOf(method),
									source,
									sourceType,
									objectType == null ? null : ConfigEnums.DatabaseObjectType.forValue(objectType),
									null,
									privilege,
									null,
									preHook,
									limit,
									priority,
									null,
									PrivilegeGranularity.MODULE);

							services.add(service);
						} catch (IllegalArgumentException e) {
							log.warning("Cannot create service record: %s".formatted(e.getMessage()));
						}
					}
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get service definitions: %s".formatted(e.getMessage()));
			OrdsTracer.recordSpanError(span, e);
			throw JDBCServletResponseExceptions.handle(e);
		}  catch (Exception e) {
			log.severe("Cannot get service definitions: %s".formatted(e.getMessage()));
			OrdsTracer.recordSpanError(span, e);
			throw e;
		} finally {
			span.end();
		}
		// Only the first record is inspected, the one with the lowest module id given the query
		// order; if its object type is in VECTOR_SEARCH_OBJECTS, one vectorSearch service copied
		// from it is appended, without checking for vector columns.
		if (!services.isEmpty()) {
			Service firstService = services.get(0);
			if (firstService.objectType() != null && VECTOR_SEARCH_OBJECTS.contains(firstService.objectType())) {
				services.add(vectorSearchService(firstService));
			}
		}
		return services;
	}

	@Override
	public List<Service> getCatalogServicesForPaths(List<String> basePaths) {
		// Null or empty input, or a null connection, returns an immutable empty list without
		// querying.
		if (basePaths == null || basePaths.isEmpty() || conn == null) {
			return List.of();
		}

		// Each path gets its own bind wrapped in the same normalisation applied to s.base_path, so
		// "hr", "/hr" and "hr/" all compare equal to a stored "hr/"; three paths produce three
		// comma-separated expressions inside IN (...).
		String placeholders = String.join(",", Collections.nCopies(basePaths.size(), "replace('/' || trim(both '/' from ?) || '/', '//','/')"));
		List<Service> services = new ArrayList<>();
		Map<BigDecimal, Service> vectorCandidates = new LinkedHashMap<>();
		try {
			// The duality-view dictionary views are referenced only from major version 23, so
			// older databases never see them: is_duality_view is the constant 0 and
			// has_primary_key checks only primary key constraints.
			boolean supportsDualityViews = conn.getMetaData().getDatabaseMajorVersion() >= 23;
			String isDualityView = supportsDualityViews
					? "case when exists (select 1 from user_json_duality_views dv where dv.view_name = o.parsing_object) then 1 else 0 end"
					: "0";
			String hasPrimaryKey = supportsDualityViews
					? "case when exists (select 1 from user_constraints uc where uc.table_name = o.parsing_object and uc.constraint_type = 'P') "
							+ "or exists (select 1 from user_json_duality_view_tab_cols dc where dc.view_name = o.parsing_object and dc.primary_key_pos <> 0) "
							+ "then 1 else 0 end"
					: "case when exists (select 1 from user_constraints uc where uc.table_name = o.parsing_object and uc.constraint_type = 'P') then 1 else 0 end";
			// formatted fills the three %s markers in order: the duality-view expression, the
			// primary-key expression, then the path bind markers, which are the only ? binds.
			try (PreparedStatement ps = conn.prepareStatement(CATALOG_SERVICES_FOR_PATHS.formatted(isDualityView, hasPrimaryKey, placeholders))) {
				for (int i = 0; i < basePaths.size(); i++) {
					ps.setString(i + 1, basePaths.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Service service = toCatalogService(rs);
						// A VIEW keeps only GET handlers unless it is a duality view; e.g. a POST
						// on a plain view is dropped, while any non-VIEW type passes.
						boolean supportedViewMethod = service.objectType() != ConfigEnums.DatabaseObjectType.VIEW
								|| service.method() == Method.GET
								|| rs.getBoolean("is_duality_view");
						boolean requiresPrimaryKey = service.objectType() == ConfigEnums.DatabaseObjectType.TABLE
								|| service.objectType() == ConfigEnums.DatabaseObjectType.VIEW
								|| service.objectType() == ConfigEnums.DatabaseObjectType.MVIEW
								|| service.objectType() == ConfigEnums.DatabaseObjectType.DUALITYVIEW;
						// An item handler with pattern ":id" on a table, view, materialised view
						// or duality view is kept only when a primary key exists; e.g. a table
						// without one keeps its collection handlers but loses ":id".
						boolean supportedItemOperation = !":id".equals(service.pattern())
								|| !requiresPrimaryKey
								|| rs.getBoolean("has_primary_key");
						if (supportedViewMethod && supportedItemOperation) {
							services.add(service);
						}
						// Candidates are recorded even when the row was filtered out above;
						// putIfAbsent keeps the first row per module, and that row's fields are
						// what the synthetic service copies.
						if (service.moduleId() != null
								&& service.objectType() != null
								&& VECTOR_SEARCH_OBJECTS.contains(service.objectType())) {
							vectorCandidates.putIfAbsent(service.moduleId(), service);
						}
					}
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get catalog service definitions: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		}
		// One more query finds which candidate modules have VECTOR members; each match adds one
		// vectorSearch service, in first-seen module order, after all regular services.
		Set<BigDecimal> vectorModules = getVectorColumnModuleIds(new ArrayList<>(vectorCandidates.keySet()));
		for (Map.Entry<BigDecimal, Service> candidate : vectorCandidates.entrySet()) {
			if (vectorModules.contains(candidate.getKey())) {
				services.add(vectorSearchService(candidate.getValue()));
			}
		}
		return services;
	}

	private Set<BigDecimal> getVectorColumnModuleIds(List<BigDecimal> moduleIds) {
		// Returning early avoids building a statement with an empty IN list.
		if (moduleIds.isEmpty()) {
			return Set.of();
		}
		Set<BigDecimal> vectorModules = new LinkedHashSet<>();
		// One "?" per module id; ids are bound as BigDecimal in the same order.
		String placeholders = String.join(",", Collections.nCopies(moduleIds.size(), "?"));
		try (PreparedStatement ps = conn.prepareStatement(VECTOR_COLUMN_MODULES.formatted(placeholders))) {
			for (int i = 0; i < moduleIds.size(); i++) {
				ps.setBigDecimal(i + 1, moduleIds.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					vectorModules.add(rs.getBigDecimal("object_id"));
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get vector column modules: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		}
		return vectorModules;
	}

	/**
	 * The catalog query selects no source, source type, pre-hook, page size or priority, so those
	 * become null or 0 here.
	 */
	private Service toCatalogService(ResultSet rs) throws SQLException {
		String objectType = rs.getString("type");
		String privilegeName = rs.getString("privilege_name");
		List<Privilege> privileges = privilegeName == null ? null : List.of(getPrivilege(privilegeName));
		return new Service(
				rs.getBigDecimal("module_id"),
				rs.getBigDecimal("template_id"),
				rs.getBigDecimal("handler_id"),
				rs.getString("name"),
				rs.getString("base_path"),
				rs.getString("pattern"),
				Method.valueOf(rs.getString("method")),
				null,
				null,
				objectType == null ? null : ConfigEnums.DatabaseObjectType.forValue(objectType),
				null,
				privileges,
				null,
				null,
				0,
				0,
				null,
				PrivilegeGranularity.MODULE);
	}

	/**
	 * Copies the given service but sets template id to a fixed 3, pattern "vectorSearch", method
	 * POST and source type "object/action;type=vectorSearch", and leaves the thirteenth field
	 * null.
	 */
	private Service vectorSearchService(Service service) {
		return new Service(
				service.moduleId(),
				BigDecimal.valueOf(3),
				service.handlerId(),
				service.name(),
				service.basePath(),
				"vectorSearch",
				Method.POST,
				service.source(),
				"object/action;type=vectorSearch",
				service.objectType(),
				service.alias(),
				service.privileges(),
				null,
				service.preHook(),
				service.itemPerPage(),
				service.priority(),
				service.moduleDetails(),
				PrivilegeGranularity.MODULE);
	}

	/**
	 * Carries only the name; label, description and roles are null.
	 */
	private Privilege getPrivilege(String privilegeName) {
		return new Privilege(privilegeName, null, null, null);
	}


	@Override
	public List<PrivilegeMapping> getPrivilegeForPath(String path){
		List<PrivilegeMapping> privileges = new ArrayList<>();

		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGES_FOR_PATH)) {
			ps.setString(1, path);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString("name");
					String label = rs.getString("label");
					String description = rs.getString("description");
					// Each row becomes its own mapping with one pattern, so a privilege matched
					// through two patterns appears twice.
					Privilege existing = new Privilege(name, label, description, new ArrayList<>());
					PrivilegeMapping pri = new PrivilegeMapping(existing, null, new ArrayList<>());
					pri.patterns().add(rs.getString("pattern"));
					// The roles column is a nested cursor read as a ResultSet; try-with-resources
					// closes it before the next outer row.
					try (ResultSet roles = (ResultSet)rs.getObject("roles")) {
						while (roles.next()) {
							pri.privilege().roles().add(roles.getString("name"));
						}
					}
					privileges.add(pri);
				}
			}


		} catch (SQLException e) {
			log.warning("Cannot get privileges for path %s: %s".formatted(path, e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get privilege for path: %s".formatted(e.getMessage()));
			throw(e);
		}
		return privileges;
	}

	@Override
	public Map<String, List<PrivilegeMapping>> getPrivilegeMappingsForPaths(List<String> paths) {
		if (paths == null || paths.isEmpty()) {
			return Map.of();
		}
		// The LinkedHashSet drops duplicates in first-seen order, then nulls are removed; e.g.
		// ["/a", "/b", "/a", null] becomes ["/a", "/b"].
		List<String> distinctPaths = new ArrayList<>(new LinkedHashSet<>(paths));
		distinctPaths.removeIf(Objects::isNull);
		if (distinctPaths.isEmpty()) {
			return Map.of();
		}
		// Every distinct path is seeded with an empty list, so paths without matches still appear
		// and the batch loader can add rows by key.
		Map<String, List<PrivilegeMapping>> mappings = new LinkedHashMap<>();
		for (String path : distinctPaths) {
			mappings.put(path, new ArrayList<>());
		}
		// With no connection the caller still gets every path, each mapped to an empty list.
		if (conn == null) {
			return mappings;
		}

		// Batches bound the bind count per statement; 600 paths run three queries over ranges
		// 0-250, 250-500 and 500-600.
		for (int start = 0; start < distinctPaths.size(); start += PRIVILEGE_PATH_QUERY_BATCH_SIZE) {
			int end = Math.min(start + PRIVILEGE_PATH_QUERY_BATCH_SIZE, distinctPaths.size());
			loadPrivilegeMappingsForPaths(distinctPaths.subList(start, end), mappings);
		}
		return mappings;
	}

	private void loadPrivilegeMappingsForPaths(List<String> paths, Map<String, List<PrivilegeMapping>> mappings) {
		// Builds an inline table with one "select ? ... from dual" per path joined by union all;
		// two paths give two selects and two binds.
		String requestedPaths = String.join(" union all ", Collections.nCopies(paths.size(), "select ? requested_path from dual"));
		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGES_FOR_PATHS.formatted(requestedPaths))) {
			for (int i = 0; i < paths.size(); i++) {
				ps.setString(i + 1, paths.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Privilege existing = new Privilege(
							rs.getString("name"),
							rs.getString("label"),
							rs.getString("description"),
							new ArrayList<>());
					PrivilegeMapping pri = new PrivilegeMapping(existing, null, new ArrayList<>());
					pri.patterns().add(rs.getString("pattern"));
					try (ResultSet roles = (ResultSet) rs.getObject("roles")) {
						while (roles.next()) {
							pri.privilege().roles().add(roles.getString("name"));
						}
					}
					// requested_path echoes a bound value, so it always finds a list seeded by the
					// caller; the same map is filled across all batches.
					mappings.get(rs.getString("requested_path")).add(pri);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get privileges for operation paths: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get privilege mappings for operation paths: %s".formatted(e.getMessage()));
			throw(e);
		}
	}

	@Override
	public List<PrivilegeMapping> getPrivilegeMappingsUnderPathPrefix(String pathPrefix){
		// A null or empty prefix returns an empty list without querying.
		if (pathPrefix == null || pathPrefix.isEmpty()) {
			return List.of();
		}
		List<PrivilegeMapping> privileges = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_UNDER_PREFIX)) {
			ps.setString(1, pathPrefix);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Privilege existing = new Privilege(
							rs.getString("name"),
							rs.getString("label"),
							rs.getString("description"),
							new ArrayList<>());
					PrivilegeMapping pri = new PrivilegeMapping(existing, null, new ArrayList<>());
					pri.patterns().add(rs.getString("pattern"));
					try (ResultSet roles = (ResultSet) rs.getObject("roles")) {
						while (roles.next()) {
							pri.privilege().roles().add(roles.getString("name"));
						}
					}
					privileges.add(pri);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get privilege mappings under path %s: %s".formatted(pathPrefix, e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get privilege mappings under path: %s".formatted(e.getMessage()));
			throw e;
		}
		return privileges;
	}

	@Override
	public List<PrivilegeMapping> getDirectPrivilegeForPath(String path){
		List<PrivilegeMapping> privileges = new ArrayList<>();

		// The path is bound twice, once to match module prefixes and once for the NOT EXISTS
		// check, so only the most specific matching module's privileges are returned; with modules
		// "/hr/" and a published "/hr/admin/", path "/hr/admin/x" returns only those of
		// "/hr/admin/".
		try (PreparedStatement ps = conn.prepareStatement(DIRECT_PRIVILEGES_FOR_PATH)) {
			ps.setString(1, path);
			ps.setString(2, path);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString("name");
					String label = rs.getString("label");
					String description = rs.getString("description");
					Privilege existing = new Privilege(name, label, description, new ArrayList<>());
					PrivilegeMapping mapping = new PrivilegeMapping(existing, null, new ArrayList<>());
					mapping.patterns().add(rs.getString("pattern"));
					try (ResultSet roles = (ResultSet)rs.getObject("roles")) {
						while (roles.next()) {
							mapping.privilege().roles().add(roles.getString("name"));
						}
					}
					privileges.add(mapping);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get direct module privileges for path %s: %s".formatted(path, e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get direct module privileges: %s".formatted(e.getMessage()));
			throw(e);
		}
		return privileges;
	}

	@Override
	public List<PrivilegeMapping> getDirectPrivilegeForModule(BigDecimal moduleId){
		if (moduleId == null) {
			return List.of();
		}
		// A single-id batch; getOrDefault covers the case where the id has no seeded entry.
		return getDirectPrivilegesForModules(List.of(moduleId)).getOrDefault(moduleId, List.of());
	}

	@Override
	public Map<BigDecimal, List<PrivilegeMapping>> getDirectPrivilegesForModules(List<BigDecimal> moduleIds) {
		if (moduleIds == null || moduleIds.isEmpty()) {
			return Map.of();
		}
		// Same dedupe and null removal as for paths, keeping first-seen order.
		List<BigDecimal> distinctModuleIds = new ArrayList<>(new LinkedHashSet<>(moduleIds));
		distinctModuleIds.removeIf(Objects::isNull);
		if (distinctModuleIds.isEmpty()) {
			return Map.of();
		}
		Map<BigDecimal, List<PrivilegeMapping>> mappings = new LinkedHashMap<>();
		for (BigDecimal moduleId : distinctModuleIds) {
			mappings.put(moduleId, new ArrayList<>());
		}
		// With no connection every id maps to an empty list.
		if (conn == null) {
			return mappings;
		}

		// Batches of 250 ids per statement, as with paths.
		for (int start = 0; start < distinctModuleIds.size(); start += DIRECT_PRIVILEGE_MODULE_QUERY_BATCH_SIZE) {
			int end = Math.min(start + DIRECT_PRIVILEGE_MODULE_QUERY_BATCH_SIZE, distinctModuleIds.size());
			loadDirectPrivilegeMappingsForModules(distinctModuleIds.subList(start, end), mappings);
		}
		return mappings;
	}

	private void loadDirectPrivilegeMappingsForModules(
			List<BigDecimal> moduleIds,
			Map<BigDecimal, List<PrivilegeMapping>> mappings) {
		String placeholders = String.join(",", Collections.nCopies(moduleIds.size(), "?"));
		try (PreparedStatement ps = conn.prepareStatement(DIRECT_PRIVILEGES_FOR_MODULES.formatted(placeholders))) {
			for (int i = 0; i < moduleIds.size(); i++) {
				ps.setBigDecimal(i + 1, moduleIds.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Privilege existing = new Privilege(
							rs.getString("name"),
							rs.getString("label"),
							rs.getString("description"),
							new ArrayList<>());
					PrivilegeMapping mapping = new PrivilegeMapping(existing, null, new ArrayList<>());
					mapping.patterns().add(rs.getString("pattern"));
					try (ResultSet roles = (ResultSet) rs.getObject("roles")) {
						while (roles.next()) {
							mapping.privilege().roles().add(roles.getString("name"));
						}
					}
					// module_id is m.id restricted to the bound ids, so the lookup hits a seeded
					// list as long as the returned BigDecimal equals the key, and
					// BigDecimal.equals also compares scale.
					mappings.get(rs.getBigDecimal("module_id")).add(mapping);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get direct module privileges: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get direct module privileges: %s".formatted(e.getMessage()));
			throw(e);
		}
	}

	@Override
	public List<PrivilegeMapping> getPrivilegeMappings(){
		if (conn == null) {
			return new ArrayList<>();
		}
		// Keyed by privilege id so several role rows fold into one mapping; insertion order
		// follows p.name from the first query.
		Map<BigDecimal, PrivilegeMapping> mappings = new LinkedHashMap<>();
		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_ROLES_QUERY);
				ResultSet rs = ps.executeQuery()) {
			// The left joins give one row per privilege-role pair, or one row with a null
			// role_name for a privilege without roles; e.g. roles A and B give two rows and one
			// mapping with [A, B].
			while (rs.next()) {
				BigDecimal id = rs.getBigDecimal("id");
				PrivilegeMapping mapping = mappings.get(id);
				if (mapping == null) {
					Privilege existing = new Privilege(
							rs.getString("name"),
							rs.getString("label"),
							rs.getString("description"),
							new ArrayList<>());
					mapping = new PrivilegeMapping(existing, null, new ArrayList<>());
					mappings.put(id, mapping);
				}
				String role = rs.getString("role_name");
				if (role != null) {
					mapping.privilege().roles().add(role);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get privilege mappings: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get privilege mappings: %s".formatted(e.getMessage()));
			throw(e);
		}
		// Must run after the role query, because patterns attach only to ids already in the map;
		// null patterns from privileges without mappings are skipped.
		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_MAPPINGS_PATTERNS_QUERY);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				PrivilegeMapping mapping = mappings.get(rs.getBigDecimal("id"));
				String pattern = rs.getString("pattern");
				if (mapping != null && pattern != null) {
					mapping.patterns().add(pattern);
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get privilege mappings: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get privilege mappings: %s".formatted(e.getMessage()));
			throw(e);
		}
		return new ArrayList<>(mappings.values());
	}

	@Override
	public List<String> getPrivilegeRoles(String name) {
		// Returns null when no privilege has this name, and a possibly empty list when it exists;
		// null role names and a null cursor are skipped.
		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_ROLES)) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					List<String> roles = new ArrayList<> ();
					try (ResultSet rset = (ResultSet)rs.getObject("roles")) {
						if (rset != null) {
							while (rset.next()) {
								String role = rset.getString("name");
								if (role != null) {
									roles.add(role);
								}
							}
						}
					}
					return roles;
				}
			}
		} catch (SQLException e) {
			log.warning("Cannot get privilege roles: %s".formatted(e.getMessage()));
			throw JDBCServletResponseExceptions.handle(e);
		} catch (Exception e) {
			log.severe("Cannot get privilege roles: %s".formatted(e.getMessage()));
			throw(e);
		}
		return null;

	}


	@Override
	public OrdsModule getModule(String path) {
		// Always returns null; no module lookup is done here.
		return null;
	}

	private static final String PRIVILEGES_FOR_PATH = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name, p.label, p.description, pm.pattern,
  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r
         where pr.privilege_id = p.id and pr.role_id = r.id) roles
from ords_metadata.user_ords_privileges p, ords_metadata.user_ords_privilege_mappings pm
where instr(?,trim(trailing '*' from pm.pattern)) = 1 and pm.privilege_id = p.id
order by pm.pattern desc
""";

	/**
	 * The %s is replaced by the union of bound paths, giving one row per path-pattern prefix
	 * match, ordered by path.
	 */
	private static final String PRIVILEGES_FOR_PATHS = """
with requested_paths (requested_path) as (%s)
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ requested_paths.requested_path,
  p.name, p.label, p.description, pm.pattern,
  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r
         where pr.privilege_id = p.id and pr.role_id = r.id) roles
from requested_paths
     join ords_metadata.user_ords_privilege_mappings pm
       on instr(requested_paths.requested_path, trim(trailing '*' from pm.pattern)) = 1
     join ords_metadata.user_ords_privileges p on pm.privilege_id = p.id
order by requested_paths.requested_path, pm.pattern desc
""";

	/**
	 * Caps how many path binds a single statement receives.
	 */
	private static final int PRIVILEGE_PATH_QUERY_BATCH_SIZE = 250;

	private static final String PRIVILEGE_MAPPINGS_UNDER_PREFIX = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name, p.label, p.description, pm.pattern,
  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r
         where pr.privilege_id = p.id and pr.role_id = r.id) roles
from ords_metadata.user_ords_privileges p, ords_metadata.user_ords_privilege_mappings pm
where instr(pm.pattern, ?) = 1 and pm.privilege_id = p.id
order by pm.pattern desc
""";

	/**
	 * Both ? take the same path; the reported pattern is the module's uri_prefix with '*'
	 * appended.
	 */
	private static final String DIRECT_PRIVILEGES_FOR_PATH = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name, p.label, p.description, m.uri_prefix || '*' pattern,
  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r
         where pr.privilege_id = p.id and pr.role_id = r.id) roles
from ords_metadata.user_ords_privileges p,
     ords_metadata.user_ords_privilege_modules pm,
     ords_metadata.user_ords_modules m
where pm.privilege_id = p.id
  and pm.module_name = m.name
  and instr(?, m.uri_prefix) = 1
  and not exists (
    select 1
    from ords_metadata.user_ords_modules child
    where child.status = 'PUBLISHED'
      and instr(?, child.uri_prefix) = 1
      and length(child.uri_prefix) > length(m.uri_prefix)
  )
order by length(m.uri_prefix) desc
""";

	/**
	 * The %s is replaced by one ? per module id in the batch.
	 */
	private static final String DIRECT_PRIVILEGES_FOR_MODULES = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ m.id module_id, p.name, p.label, p.description, m.uri_prefix || '*' pattern,
  cursor(select r.name from ords_metadata.user_ords_privilege_roles pr, ords_metadata.user_ords_roles r
         where pr.privilege_id = p.id and pr.role_id = r.id) roles
from ords_metadata.user_ords_privileges p,
     ords_metadata.user_ords_privilege_modules pm,
     ords_metadata.user_ords_modules m
where pm.privilege_id = p.id
  and pm.module_name = m.name
  and m.id in (%s)
order by m.id, length(m.uri_prefix) desc
""";

	private static final int DIRECT_PRIVILEGE_MODULE_QUERY_BATCH_SIZE = 250;

	private static final String PRIVILEGE_MAPPINGS_ROLES_QUERY = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.id, p.name, p.label, p.description,
       r.name role_name
from ords_metadata.user_ords_privileges p
     left join ords_metadata.user_ords_privilege_roles pr on pr.privilege_id = p.id
     left join ords_metadata.user_ords_roles r on r.id = pr.role_id
order by p.name""";

	/**
	 * Left join keeps privileges without mappings, yielding a null pattern for them.
	 */
	private static final String PRIVILEGE_MAPPINGS_PATTERNS_QUERY = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.id, pm.pattern
from ords_metadata.user_ords_privileges p
     left join ords_metadata.user_ords_privilege_mappings pm on pm.privilege_id = p.id
order by p.name""";

	private static final String PRIVILEGE_ROLES = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ p.name,
  cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr
         where pr.privilege_id = p.id and r.id = pr.role_id) roles
from ords_metadata.user_ords_privileges p where p.name = ?""";

	/**
	 * Aliases source as source_head; the left join leaves type null for services without an
	 * enabled object.
	 */
	private static final String PUBLISHED_SERVICE = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */
       s.module_id, s.template_id, s.base_path, s.pattern, s.priority, s.privilege_name, upper(s.method) method,
       s.handler_id, s.source_type, s.items_per_page, s.pre_hook, s.source source_head, o.type, s.name
from ords_metadata.user_ords_services s LEFT JOIN ords_metadata.user_ords_enabled_objects o on s.module_id = o.id
where s.status = 'PUBLISHED'
order by s.module_id, s.template_id, s.handler_id""";

	/**
	 * One row per distinct module id, name and base path, numbered by name then id; the two binds
	 * are inclusive 1-based row bounds.
	 */
	private static final String PUBLISHED_SERVICE_PAGED = """
select id, name, base_path
from (
  select q.*, row_number() over(order by q.name, q.id) rn
  from (
    select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */
           distinct s.module_id id, s.name, s.base_path
    from ords_metadata.user_ords_services s
    where s.status = 'PUBLISHED'
  ) q
)
where rn between ? and ?
order by rn""";

	/**
	 * The single bind is the request path, tested for starting with the normalised base path.
	 */
	private static final String SERVICE = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */
       s.module_id, s.template_id, s.base_path, s.pattern, s.priority, s.privilege_name, upper(s.method) method,
       s.handler_id, s.source_type, s.items_per_page, s.pre_hook, s.source source_head, o.type, s.name
from ords_metadata.user_ords_services s LEFT JOIN ords_metadata.user_ords_enabled_objects o on s.module_id = o.id
where s.status = 'PUBLISHED' and
      instr(?,replace('/' || trim(both '/' from nvl(s.base_path,'')) || '/', '//','/'),1) = 1
order by s.module_id, s.template_id, s.handler_id""";

	/**
	 * Three %s markers, filled by formatted in getCatalogServicesForPaths; the last receives the
	 * path bind expressions.
	 */
	private static final String CATALOG_SERVICES_FOR_PATHS = """
select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */
       s.module_id, s.template_id, s.handler_id, s.name, s.base_path, s.pattern,
       s.privilege_name, upper(s.method) method, o.type, %s is_duality_view, %s has_primary_key
from ords_metadata.user_ords_services s
     left join ords_metadata.user_ords_enabled_objects o on o.id = s.module_id
where s.status = 'PUBLISHED'
  and replace('/' || trim(both '/' from nvl(s.base_path,'')) || '/', '//','/') in (%s)
order by s.module_id, s.template_id, s.handler_id
""";

	/**
	 * %% becomes a single % after formatted, so the filter is LIKE 'VECTOR%' on the uppercased
	 * member type.
	 */
	private static final String VECTOR_COLUMN_MODULES = """
select distinct members.object_id
from ords_metadata.user_ords_obj_members members
where members.object_id in (%s)
  and upper(members.type) like 'VECTOR%%'
""";

	/**
	 * Object types that can receive the synthetic vectorSearch service.
	 */
	private static final List<ConfigEnums.DatabaseObjectType> VECTOR_SEARCH_OBJECTS = List.of(
			ConfigEnums.DatabaseObjectType.TABLE,
			ConfigEnums.DatabaseObjectType.VIEW,
			ConfigEnums.DatabaseObjectType.DUALITYVIEW,
			ConfigEnums.DatabaseObjectType.MVIEW);

}
