/*
 * Stores an uploaded file in the database and records the resulting name under the request
 * parameter. processFile asks checkDocMethod which path to take. When a custom document table is
 * configured, or the detected APEX major version is below 4, it inserts into that table with a
 * generated name. Otherwise it calls apex_util.set_blob. Both paths get the file content from
 * getBlob, which passes it through an ICAP scan, and both close that blob when they finish.
 */
package oracle.dbtools.apex.hooks.fileUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import oracle.dbtools.apex.FileUpload;
import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.listener.icap.ICAPScan;
import oracle.jdbc.OracleCallableStatement;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemStream;

public class ApexFileLoader implements IFileUploadProcessor {
	
	private static final String BLOB_CONTENT_TYPE = "BLOB";
	private static final String APEX_UTIL_CHECK = "select  version_no from apex_release";
	
	private final static String LOB_LOC = "begin ? := apex_util.set_blob(p_file_name=>?,p_mime_type=>?,p_blob_content=>?,p_item_id=>?,p_application_id=>?, p_page_id=>?, p_session_id=>?, p_request=>? ); end;";

	private final static String DOC_INSERT = " BEGIN INSERT INTO %s "
			+ "(name, mime_type, content_type, dad_charset, last_updated, blob_content,DOC_SIZE) "
			+ " VALUES (:docname,:mimetype,:content_type,:charset,sysdate,:blob_content,:doc_size) "
			+ " RETURNING name into :new_filename; end; ";
	
	enum WHICH_DOC_METHOD {
		APEX,
		DOC
	};

	private static Log LOG = Log.get(ApexFileLoader.class);

	private static final String DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA = "FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$";
	private static final String DEFAULT_OWA_DOC_TABLE_NAME = "WWV_FLOW_FILE_OBJECTS$";
	private static final int DOES_NOT_EXIST_ERROR_CODE = 942;

	
	/**
	 * A SQLException on either path is logged and turns the result into DECLINED, while an
	 * IOException propagates to the caller.
	 */
	public IProcessor.STATUS processFile(ModApexContext ctx, String paramName,String id, FileItemStream file) throws IOException {
		IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
		WHICH_DOC_METHOD chosenMethod = checkDocMethod(ctx);

		// if APEX supports apex_util.set_blob and the doc table is not
		// overridden via config.
		if (chosenMethod == WHICH_DOC_METHOD.APEX) {
			try {
				this.processApexFileUtil(ctx, paramName, id, file);
				ret = IProcessor.STATUS.HANDLED;
			} catch (SQLException e) {
				LOG.severe(e);
			}
		} else if (chosenMethod == WHICH_DOC_METHOD.DOC) {
			try {
				this.processDocTable(ctx, paramName, id, file);
				ret = IProcessor.STATUS.HANDLED;
			} catch (SQLException e) {
				LOG.severe(e);
			}
		}
		return ret;
	}
	
	/**
	 * Any configured table other than the default (with or without its schema prefix,
	 * case-insensitive) forces the DOC path. For example, "FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$" or
	 * "wwv_flow_file_objects$" counts as the default, so the APEX version decides.
	 */
	private synchronized WHICH_DOC_METHOD checkDocMethod(ModApexContext ctx) {
		String owaTableDoc = getOWADocTable(ctx);
		if (   !owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA)
				&& !owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME))
		// if a config setting has been provided for this step then use it.
		{
			return WHICH_DOC_METHOD.DOC;
		} else {
			int ver = getApexVersion(ctx);
			if (ver >= 4) {
				return WHICH_DOC_METHOD.APEX;
			}
		}
		return WHICH_DOC_METHOD.DOC;
	}

	/**
	 * Takes the digits before the first dot, so "4.2.1" gives 4. If the release table is missing,
	 * the error is not logged and 0 is returned, which selects the DOC path.
	 */
	private int getApexVersion(ModApexContext ctx){
		int verNum = 0;
		try(PreparedStatement ps =	ctx.getConnection().prepareStatement(APEX_UTIL_CHECK); ResultSet rs = ps.executeQuery();){
			rs.next();
			String version = rs.getString(1);
			if(version != null && version.length() > 0){
				// get first part of version all preceding "."
				verNum = Integer.parseInt(version.substring(0, version.indexOf(".")));
			}
		}catch (SQLException e) {
			if (e.getErrorCode() != DOES_NOT_EXIST_ERROR_CODE ) {
				LOG.warning(e);
			}
		}
		return verNum;
	}
		

	/**
	 * The stored name is "F", a random non-negative int, "/" and the file's base name, for example
	 * "F12345/report.pdf". The insert returns that name, and it becomes the parameter value.
	 */
	private void processDocTable(ModApexContext ctx, String paramName, String id, FileItemStream file) throws SQLException, IOException {
		String sql = String.format(DOC_INSERT, getOWADocTable(ctx));
		Blob blob = null;
		try (CallableStatement stmt = ctx.getConnection().prepareCall(sql)) {
			OracleCallableStatement cs = (OracleCallableStatement) stmt;

			cs.setString(1, "F" + SecureEntropy.getInstance().secureRandom().nextInt(Integer.MAX_VALUE) + "/" + getFileName(file));
			
			// The MIME type looked up from the file name takes precedence, and the browser-sent
			// content type is used only when no mapping exists.
			String type = ctx.getMimeType(getFileName(file));
			if (type == null) {
				type = file.getContentType();
			}
			cs.setString(2, type);
			
			cs.setString(3, BLOB_CONTENT_TYPE);
			cs.setString(4, Text.defaultEncoding());
			
			blob = getBlob(ctx, file);
			cs.setBlob(5, blob);
			
			cs.setLong(6, blob.length());
			
			cs.registerOutParameter(7, Types.VARCHAR);
			cs.execute();
			String newFileName = cs.getString(7);
			ctx.addValue(paramName, newFileName);
		} finally {
			Closeables.close(blob);
		}
	}

	private String getOWADocTable(ModApexContext ctx) {
		// "owa.docTable" overrides "apex.docTable", and the default table is used when neither is
		// set.
		return ctx.getConfiguration().get("owa.docTable", ctx.getConfiguration().get("apex.docTable", DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA));
	}
	
	/**
	 * The header loop only writes debug output. An empty file name skips storage entirely, yet
	 * processFile still reports HANDLED and no parameter value is added.
	 */
	private void processApexFileUtil(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException, SQLException {
		String fName = getFileName(file);
		String cType = file.getContentType();

		ctx.debug("FILE: " + fName);
		ctx.debug("TYPE: " + cType);
		
		FileItemHeaders headers = file.getHeaders();
		Iterator<String> names = headers == null?null:headers.getHeaderNames();
		String name = null;
		while(names != null && names.hasNext()) {
			name = names.next();
			ctx.debug("--" + name + "=" + headers.getHeader(name));
		}
		
		if(fName != null && !fName.equals("")){
			Blob blob = null;
			try {
				blob = getBlob(ctx, file);
				
				String type = ctx.getMimeType(getFileName(file));
				if (type == null) {
					type = file.getContentType();
				}
				insertApexFileUtil(ctx, paramName, id, fName, blob, type);
			} finally {
				Closeables.close(blob);
			}
		}
	}
	
 	/**
 	 * Parameters 6 to 9 are the application, page, session and request values read from the
 	 * current request. A SQL failure is reported to the context and then rethrown so that
 	 * processFile returns DECLINED.
 	 */
 	private void insertApexFileUtil(ModApexContext ctx, String paramName, String id, String fName, Blob blob, String type) throws IOException, SQLException {
		try (OracleCallableStatement stmt = (OracleCallableStatement)ctx.getConnection().prepareCall(LOB_LOC)) {
			stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
			stmt.setString(2, fName);
			stmt.setString(3, type);
			stmt.setBlob(4, blob);
			stmt.setString(5, id);
			stmt.setString(6, ctx.getParameter("p_flow_id"));
			stmt.setString(7, ctx.getParameter("p_flow_step_id"));
			stmt.setString(8, ctx.getParameter("p_instance"));
			stmt.setString(9, ctx.getParameter("p_request"));
			stmt.execute();
			ctx.addValue(paramName, stmt.getString(1));
			stmt.clearParameters();
		} catch (SQLException e) {
			ctx.handleError(e);
			throw e;
		}
	}

	/**
	 * Keeps only the part after the last separator, so "C:\docs\a.txt" gives "a.txt". Backslashes
	 * are checked before slashes. A name whose only separator is at position 0, such as "/a.txt",
	 * is returned unchanged.
	 */
	private String getFileName(FileItemStream file) {
		String fName = file.getName();
		if (fName.indexOf("\\") > 0) 
			fName = fName.substring(fName.lastIndexOf("\\")+1);
		else if (fName.indexOf("/") > 0)
			fName = fName.substring(fName.lastIndexOf("/")+1);
		return fName;
	}
	
	/**
	 * Returns a blob the caller must close. If an exception occurs before completion, the blob is
	 * closed here instead.
	 */
	private Blob getBlob(ModApexContext ctx, FileItemStream file) throws IOException, SQLException { 

		ICAPScan scanner = new ICAPScan(ctx.getLog(), ctx.getConfiguration());
		
		Blob blob = null;
		boolean complete = false;
		try {
			try (InputStream source = file.openStream(); InputStream in = scanner.scanStream(source)) {
				// If we have a blob that was created at upload time.
				blob = FileUpload.takeStagedBlob(file);
				if (blob == null) {
					// Create a temporary blob and write the scanned content into it.
					blob = ctx.getConnection().createBlob();
					try (OutputStream out = blob.setBinaryStream(1)) {
						StreamCopy.drain(in, out);
					}
				}
			}
			complete = true;
		} finally {
			if (!complete && blob != null)
				Closeables.close(blob);
		}
		return blob;
	}
}
