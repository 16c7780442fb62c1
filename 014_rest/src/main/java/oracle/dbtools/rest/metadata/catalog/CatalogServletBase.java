/*
 * Serves a paged JSON listing for GET requests. doGet starts pagination from the request and the
 * pagination metadata, derives the query parameters, asks the subclass for a ResultSet built from
 * them, and hands that set and the pagination state to the collection resource, which writes the
 * response. Subclasses supply only the result set query and may override the request-taking
 * overload when the request itself matters. The whole sequence is timed, and the timing is stopped
 * in a finally block even when a step throws.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResource;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

public abstract class CatalogServletBase extends HttpServlet {
	
	/**
	 * Creates the servlet.
	 * @param timer execution timer
	 * @param pagination pagination service
	 * @param collectionPaging pagination metadata
	 * @param collectionResource collection resource for serializing paged results
	 * @param metadataLoader metadata loader
	 */
	protected CatalogServletBase(ExecutionTimer timer,
			JDBCPagination pagination,
			PaginationMetadata collectionPaging,
			JDBCCollectionResource collectionResource,
			OrdsMetadataLoader metadataLoader) {
		this.timer = timer;
		this.pagination = pagination;
		this.collectionPaging = collectionPaging;
		this.collectionResource = collectionResource;
		this.metadataLoader = metadataLoader;
	}


	/**
	 * Returns the result set for the request.
	 * @param params the pagination parameters
	 * @return the result set
	 */
	protected abstract ResultSet getCollectionResultSet( Map<String, Object> params);
	
	/**
	 * Default overload drops the request and delegates to the abstract single-argument form; doGet
	 * calls this overload, so overriding it is how a subclass gets to see the request.
	 */
	protected ResultSet getCollectionResultSet(HttpServletRequest req, Map<String, Object> params) {
		return getCollectionResultSet(params);
	}

	/**
	 * Calls get() on the held OrdsMetadataLoader on every call; this class keeps no copy of the
	 * result.
	 */
	public MetadataLoader getMetadataLoader() {
		return metadataLoader.get();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ExecutionTiming timing = timer.start();
		try {
			// The state and the parameters both come from the same request and collectionPaging
			// metadata: the parameters feed the query, and the state goes to the serializer with
			// the rows.
			PaginationState paginationState = pagination.startPagination(req, collectionPaging);

			Map<String, Object> paginationParams = pagination.paginationParameters(collectionPaging, req);

			ResultSet collection = getCollectionResultSet(req, paginationParams);

			// Set before generate so the content type is in place before any body is written.
			resp.setContentType(ContentTypes.JSON.mediaType());
			collectionResource.generate(req, resp, collection, paginationState);
		} finally {
			timing.stop();
		}
	}

	private final PaginationMetadata collectionPaging;
	private final JDBCCollectionResource collectionResource;
	private final JDBCPagination pagination;
	private final ExecutionTimer timer;
	private final OrdsMetadataLoader metadataLoader;
	private static final long serialVersionUID = 8026265467537155071L;
}
