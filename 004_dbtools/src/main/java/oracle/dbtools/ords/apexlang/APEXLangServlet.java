/*
 * Imports an APEX application from a temp file that was uploaded earlier, in reply to an
 * authenticated PUT. service checks once that the installed APEX version is at least 26.1 and
 * stores it in a field. doPut then runs these steps in order: parse and validate the JSON request,
 * get the workspace from the ORDS session cookie, check the parsing schema, load the temp file,
 * compile it and run the import. It writes a JSON response, and the temp file is deleted both on
 * compile failure and once the response body is built. Every database step shares the one
 * connection held by sqlDeps.
 */
package oracle.dbtools.ords.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompiler;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.apex.support.apexlang.ApexImportZipPayloadValidator;
import oracle.dbtools.apex.support.apexlang.ApexLangZipCompilationSupport;
import oracle.dbtools.apexlang.ApexlangMessages;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangImporter;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The route binds this servlet to the importAPEXlang template for PUT only, and any caller must
 * hold the built-in Authenticated privilege.
 */
@Provides
@Dispatches(@PathTemplate(name = "importAPEXlang", value = APEXLangServlet.IMPORT_APEXLANG_URI, methods = "PUT"))
@IntroducedSince("26.1.0")
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class APEXLangServlet extends HttpServlet {
    protected final PathTemplates pathTemplates;
    /**
     * Supplies the JDBC connection (conn) used for every query, PL/SQL block, compilation and
     * import in this class.
     */
    protected final SQLDependencies sqlDeps;

    /**
     * Filled lazily by service on the first request that finds APEX installed, and reused after
     * that; it stays null while the lookup keeps failing.
     */
    private String apexVersion;
    private final ObjectMapper jsonMapper;
    private final Log log;
    /**
     * Limit in megabytes for zip uploads. It is passed to both size checks in compileAPEXlang and
     * to the zip compilation itself.
     */
    private final int apexImportZipMaxSizeMegaByte;
    private final Sessions sessions;
    private final IOStreams streams;

    public static final String IMPORT_APEXLANG = "importAPEXlang";
    public static final String IMPORT_APEXLANG_URI = "/_/apexlang/import";
    /**
     * JSON property names that validateImportRequest reports in its error messages when a
     * subscription field is malformed.
     */
    public static final String SUBSCRIPTION_MAPPINGS_JSON_PROPERTY = "subscription_mappings";
    public static final String SUBSCRIPTION_MODE_JSON_PROPERTY = "subscription_mode";


    @Inject
    public APEXLangServlet(PathTemplates pathTemplates,
                           SQLDependencies sqlDeps,
                           IOStreams streams,
                           Log log,
                           ObjectMapper jsonMapper,
                           @Named("apex.import.zip.maxSizeMegaByte") int apexImportZipMaxSizeMegaByte,
                           Sessions sessions) {
        this.pathTemplates = pathTemplates;
        this.sqlDeps = sqlDeps;
        this.log = log;
        this.streams = streams;
        this.jsonMapper = jsonMapper;
        this.apexImportZipMaxSizeMegaByte = apexImportZipMaxSizeMegaByte;
        this.sessions = sessions;
    }

    /**
     * Gates every request on the APEX version before HttpServlet.service dispatches by method,
     * which for this route means doPut.
     */
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if (!(req instanceof HttpServletRequest))
            throw new ServletException("non-HTTP request or response");

        // The version is looked up only while the field is still null. A missing APEX install is
        // reported as the same invalid-version error as a version that is too old.
        if (apexVersion == null) {
            try {
                apexVersion = getApexVersion();
            } catch (AppNotInstalledException e) {
                throw new BadRequestException(
                        Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ApexVersionInvalid", REASON_REQUEST_DEFAULT, "26.1")));
            }
        }
        Version source = new Version(apexVersion);
        // Rejects anything below 26.1. For example "24.2" compares below 26.1 and fails, while
        // "26.1" compares equal and passes.
        if (source.compareTo(new Version("26.1")) < 0) {
            throw new BadRequestException(
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ApexVersionInvalid", REASON_REQUEST_DEFAULT, "26.1")));
        }
        super.service(req, resp);
    }

    /**
     * Chooses the compile path from the stored MIME type. A plain APEXlang file is transpiled in
     * memory, and a zip is handed to the shared zip compilation support. Both paths return the
     * compilation result, whose errors and warnings doPut inspects.
     */
    protected APEXLangCompilationResult compileAPEXlang(
            APEXLangImportRequest request,
            BigDecimal workspaceId,
            APEXLangFileData input) throws SQLException {
        try {
            APEXLangCompilationResult result;
            switch (input.getMimeType()) {
                case "application/apex":
                    // A single-file upload must also carry the APEXlang extension in its stored
                    // file name, not only the matching MIME type.
                    if (!input.getFileName().endsWith(APEXLangUtils.getAPEXlangExtension())) {
                        throw new BadRequestException(
                                Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidFileExtension", REASON_REQUEST_DEFAULT, APEXLangUtils.getAPEXlangExtension())));
                    }
                    // The whole file is read into one string and placed in a one-entry source map
                    // keyed by the file name. Deployment info is built with no deployment file and
                    // no mmdVersion, so only request values and session settings feed it.
                    try (InputStream dataStream = input.getBlob().getBinaryStream()) {
                        String apexLangStr = streams.asString(dataStream);
                        Map<String, APEXAppFile> srcFiles = new HashMap<>();
                        srcFiles.put(input.getFileName(), new APEXAppFile(apexLangStr));
                        Map<String, DeploymentValue> deploymentInfo = setApexSessionProperties(request, workspaceId, null, null);
                        APEXLangTranspiler transpiler = new APEXLangTranspiler();
                        result = transpiler.transpile(srcFiles, deploymentInfo);
                        break;
                    }
                case "application/zip":
                    // The first size check uses the blob's reported length, so an oversized zip is
                    // rejected before it is buffered. The second check repeats the test on the
                    // buffered payload.
                    ApexImportZipPayloadValidator.validateCompressedPayloadSize(input.getBlob().length(),
                            apexImportZipMaxSizeMegaByte,
                            input.getFileName());
                    try (InputStream dataStream = input.getBlob().getBinaryStream();
                            BufferHandle zipPayload = Buffers.buffer(dataStream)) {
                        ApexImportZipPayloadValidator.validateCompressedPayloadSize(zipPayload,
                                apexImportZipMaxSizeMegaByte,
                                input.getFileName());
                        // Compiles the zip using the workspace, the application id and the
                        // subscription overrides from the request. Property values are resolved
                        // through getRequestPropertyInput, and each property result is logged.
                        ApexLangZipCompilationSupport.CompilationOutcome zipCompilation = ApexLangZipCompilationSupport.compile(zipPayload,
                                input.getFileName(),
                                sqlDeps.conn,
                                null,
                                workspaceId,
                                request.getApplicationId(),
                                apexImportZipMaxSizeMegaByte,
                                getSpecialDeploymentPropertyOverrides(request),
                                property -> getRequestPropertyInput(request, property),
                                true,
                                propResult -> log.info(propResult.getLogMessage()));
                        result = zipCompilation.getCompilationResult();
                        break;
                    }
                default:
                    // Any MIME type other than the two above is refused as an invalid import file
                    // type.
                    throw new BadRequestException(
                            Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "APEXlangInvalidImportFileType", REASON_REQUEST_DEFAULT, APEXLangUtils.getAPEXlangExtension())));
            }
            return result;
        } catch (BadRequestException e) {
            if (isZipSizeError(input, e)) {
                throw e;
            }
            log.info(e.getMessage());
            throw new BadRequestException(
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        } catch (Exception e) {
            log.info(e.getMessage());
            throw new BadRequestException(
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        }
    }

    /**
     * Removes the uploaded temp file through ords.delete_temp_file. A count other than 1, such as
     * 0 when the file is already gone, is only logged as a warning and is never thrown.
     */
    protected void deleteAPEXlangInput(String fileUuid) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("BEGIN\n");
        query.append("? := ords.delete_temp_file(?);\n");
        query.append("END;");
        try (CallableStatement stmt = sqlDeps.conn.prepareCall(query.toString())) {
            // Bind 1 receives the function's return value (the number of files deleted) and bind 2
            // is the file UUID.
            stmt.registerOutParameter(1, Types.NUMERIC);
            stmt.setString(2, fileUuid);
            stmt.execute();
            int numDeletedFiles = stmt.getInt(1);
            if (numDeletedFiles != 1) {
                log.warning(String.format("Expected number of temp files to be deleted to be 1 but was %d", numDeletedFiles));
            }
        }
    }

    /**
     * Handles the import. Compilation errors and import syntax errors come back as a JSON body
     * with status 400, and a successful import returns 201 with the application id. Other failures
     * surface as BadRequestException.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) {

        try {
            // Maps the request body straight onto APEXLangImportRequest. A malformed body raises
            // an IOException, which the outer catch reports as InvalidFormatException.
            APEXLangImportRequest importRequest =
                    jsonMapper.readValue(req.getInputStream(), APEXLangImportRequest.class);
            validateImportRequest(importRequest);
            // Returns null when no valid ORDS session cookie names an APEX workspace, and that
            // case is turned into an authentication error.
            BigDecimal workspaceId = extractWorkspaceIdFromOrdsSessionId(req);

            if (workspaceId == null) {
                throw new BadRequestException(
                        Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "OrdsSessionAuthError", REASON_REQUEST_DEFAULT)));
            }

            // The parsing schema must be assigned to the caller's workspace before the uploaded
            // file is touched.
            if (!isSchemaAllowedToImportInWorkspace(workspaceId, importRequest.getParsingSchema())) {
                throw new BadRequestException(
                        Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidWorkspaceOrSchema", REASON_REQUEST_DEFAULT)));
            }

            APEXLangFileData input = getAPEXlangInput(importRequest.getFileUUID());

            APEXLangCompilationResult result;
            // On any compile failure the temp file is deleted first. A zip size error is then
            // written as a structured 400 response instead of being thrown, so the client gets the
            // same error shape as a compile error.
            try {
                result = compileAPEXlang(importRequest, workspaceId, input);
            } catch (BadRequestException e) {
                deleteAPEXlangInput(importRequest.getFileUUID());
                if (isZipSizeError(input, e)) {
                    writeImportZipSizeErrorResponse(resp, input, e.getMessage());
                    return;
                }
                throw e;
            } catch (Exception e) {
                deleteAPEXlangInput(importRequest.getFileUUID());
                throw e;
            }

            // Content type and encoding are set before getWriter is called, because the servlet
            // API applies the character encoding only if it is set before the writer is obtained.
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");

            PrintWriter respWriter = resp.getWriter();
            APEXLangImportResponse importResp = new APEXLangImportResponse();

            // Warnings are copied only when there are any, so the response field stays unset
            // otherwise.
            if (result.getWarnings().length > 0) {
                importResp.setWarnings(result.getWarnings());
            }

            // Compiler errors stop the import at this point. Only a result with no errors is
            // passed to the PL/SQL import step.
            if (result.getErrors().length > 0) {
                importResp.setErrors(new APEXLangImportResponse.Errors(result.getErrors()));
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } else {
                APEXLangSyntaxError errors = runAPEXlangPLSQL(importRequest, workspaceId, result);
                // A non-null result from the importer is a syntax error raised while installing,
                // and it is reported as a 400 just like a compile error.
                if (errors != null) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    importResp.setErrors(new APEXLangImportResponse.Errors(errors));
                } else {
                    importResp.setApp(new APEXLangImportResponse.App(importRequest.getApplicationId()));
                    resp.setStatus(HttpServletResponse.SC_CREATED);
                }
            }
            // The temp file is deleted before the body is written, on both the error and the
            // success branch.
            deleteAPEXlangInput(importRequest.getFileUUID());
            respWriter.write(jsonMapper.writeValueAsString(importResp));
        } catch (SQLException e) {
            throw new BadRequestException(
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        } catch (IOException e) {
            log.info(e);
            throw new BadRequestException(e,
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidFormatException", REASON_REQUEST_DEFAULT, e.getMessage())));
        }
    }

    /**
     * Looks for the __ords_sid__ cookie, validates it as a first-party token and reads the
     * workspace id from the principal name. A name such as "APEX/12345/ADMIN" splits into three
     * parts beginning with APEX and gives 12345. Any other shape, an invalid session or a missing
     * cookie returns null.
     */
    protected BigDecimal extractWorkspaceIdFromOrdsSessionId(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                if (cookie.getName().equals("__ords_sid__")) {
                    String ordsSid = cookie.getValue();
                    Session session = sessions.validate(SecurityToken.Kind.FIRST_PARTY, ordsSid);
                    if (session != null) {
                        String userName = session.principal().getName();
                        String[] chunks = userName.split("/");
                        if (chunks.length == 3 && chunks[0].equals("APEX")) {
                            return new BigDecimal(chunks[1]);
                        }
                    }
                    // Only the first cookie with this name is examined, whether or not it yields a
                    // workspace.
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Recognizes a zip size rejection when the MIME type is zip and the error message contains the
     * configuration key name. Both conditions must hold.
     */
    protected boolean isZipSizeError(APEXLangFileData input, BadRequestException error) {
        String message = error.getMessage();
        return "application/zip".equals(input.getMimeType())
                && message != null
                && message.contains("apex.import.zip.maxSizeMegaByte");
    }

    /**
     * Builds a single synthetic syntax error carrying the message and the file name, with zero
     * positions and the INVALID_PROPERTY type. It is written with status 400 in the same JSON
     * shape as compile errors.
     */
    protected void writeImportZipSizeErrorResponse(HttpServletResponse resp, APEXLangFileData input, String errorMessage) throws IOException {
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

        APEXLangImportResponse importResp = new APEXLangImportResponse();
        importResp.setErrors(new APEXLangImportResponse.Errors(new APEXLangSyntaxError[] {
                new APEXLangSyntaxError(0,
                        0,
                        errorMessage,
                        0,
                        "",
                        0,
                        0,
                        input.getFileName(),
                        APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                        Collections.emptyList())
        }));
        resp.getWriter().write(jsonMapper.writeValueAsString(importResp));
    }

    /**
     * Reads the temp file's record in one anonymous PL/SQL block. Bind 1 is the UUID in, and binds
     * 2 to 4 return the content, the file name and the MIME type.
     */
    protected APEXLangFileData getAPEXlangInput(String fileUuid) throws SQLException {
        StringBuilder query = new StringBuilder();
        query.append("DECLARE\n");
        query.append("l_bfile_info ords_types.t_temp_file_info;\n");
        query.append("BEGIN\n");
        query.append("l_bfile_info := ords.get_temp_file_data(?);\n");
        query.append("? := l_bfile_info.data;\n");
        query.append("? := l_bfile_info.file_name;\n");
        query.append("? := l_bfile_info.mime_type;\n");
        query.append("END;");
        try (CallableStatement stmt = sqlDeps.conn.prepareCall(query.toString())) {
            stmt.setString(1, fileUuid);
            stmt.registerOutParameter(2, Types.BLOB);
            stmt.registerOutParameter(3, Types.VARCHAR);
            stmt.registerOutParameter(4, Types.VARCHAR);

            stmt.execute();
            Blob blob = stmt.getBlob(2);
            String fileName = stmt.getString(3);
            String mimeType = stmt.getString(4);
            // If any of the three values is null, the file is treated as not found, so later steps
            // can rely on all three being present.
            if (blob == null || fileName == null || mimeType == null) {
                throw new BadRequestException(
                        Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "APEXlangImportFileNotFound", REASON_REQUEST_DEFAULT, fileUuid)));
            }
            return new APEXLangFileData(blob, fileName, mimeType);
        }
    }

    /**
     * Kept as a separate overridable method so the version lookup used by service can be replaced.
     */
    protected String getApexVersion() throws AppNotInstalledException {
        return ApexUtil.getApexVersion(sqlDeps.conn);
    }

    /**
     * Returns true only when exactly one row of APEX_WORKSPACE_SCHEMAS matches. The schema is
     * uppercased first, so "hr" is checked as "HR".
     */
    protected boolean isSchemaAllowedToImportInWorkspace(BigDecimal workspaceId, String schema) throws SQLException {
        String query = "select COUNT(*) from APEX_WORKSPACE_SCHEMAS where schema = ? and workspace_id = ?";
        try (final PreparedStatement stmt = sqlDeps.conn.prepareStatement(query)) {
            stmt.setString(1, schema.toUpperCase());
            stmt.setBigDecimal(2, workspaceId);
            try (final ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int count = rs.getInt(1);
                    return count == 1;
                }
            }
        }
        return false;
    }

    /**
     * Runs the compiled result on the shared connection. It returns null on success or the
     * importer's syntax error, and any exception is wrapped as ERROR_PROCESSING_REQUEST.
     */
    protected APEXLangSyntaxError runAPEXlangPLSQL(APEXLangImportRequest request,
                                                   BigDecimal workspaceId,
                                                   APEXLangCompilationResult compilationResult) {
        try {
            APEXLangImporter importer = new APEXLangImporter(sqlDeps.conn);
            return importer.importResult(compilationResult);
        } catch (Exception e) {
            throw new BadRequestException(
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "ERROR_PROCESSING_REQUEST", REASON_REQUEST_DEFAULT, e.getMessage())));
        }
    }

    /**
     * Supplies request values for deployment properties by property name. parsingSchema and alias
     * are uppercased, so alias "myapp" becomes "MYAPP". Unknown names, and values the request
     * lacks, give null, which the callers treat as having no request value.
     */
    protected Object getRequestPropertyInput(APEXLangImportRequest request, APEXSessionProperty property) {
        String s;
        switch (property.getPropertyName()) {
            case "parsingSchema":
                s = request.getParsingSchema() != null ? request.getParsingSchema().toUpperCase() : null;
                break;
            case "name":
                s = request.getApplicationName();
                break;
            case "alias":
                s = request.getApplicationAlias() != null ? request.getApplicationAlias().toUpperCase() : null;
                break;
            case "buildStatus":
                s = request.getBuildStatus();
                break;
            default:
                s = null;
                break;
        }
        return s;
    }

    /**
     * Rejects a missing body, subscription mappings that are present but not a JSON object, and a
     * subscription mode outside 1 to 4 inclusive. For example, modes 0 and 5 both fail.
     */
    protected void validateImportRequest(APEXLangImportRequest importRequest) {
        if (importRequest == null) {
            throw new BadRequestException(
                    Reason.reason(REASON_REQUEST, new TranslatableMessage(ApexlangMessages.class, "InvalidFormatException", REASON_REQUEST_DEFAULT)));
        }

        if (importRequest.getSubscriptionMappings() != null && !importRequest.getSubscriptionMappings().isObject()) {
            throw invalidImportParameter(SUBSCRIPTION_MAPPINGS_JSON_PROPERTY,
                    "SubscriptionMappingsMustBeJsonObject");
        }

        Integer subscriptionMode = importRequest.getSubscriptionMode();
        if (subscriptionMode != null && (subscriptionMode < 1 || subscriptionMode > 4)) {
            throw invalidImportParameter(SUBSCRIPTION_MODE_JSON_PROPERTY,
                    "SubscriptionModeMustBeInteger");
        }
    }

    /**
     * Wraps a detail message inside the generic InvalidImportParameter message so the response
     * names the offending JSON property.
     */
    private BadRequestException invalidImportParameter(String parameterName, String detailMessageId) {
        return new BadRequestException(
                Reason.reason(REASON_REQUEST,
                        new TranslatableMessage(ApexlangMessages.class,
                                "InvalidImportParameter",
                                REASON_REQUEST_DEFAULT,
                                parameterName,
                                new TranslatableMessage(ApexlangMessages.class, detailMessageId, REASON_REQUEST_DEFAULT)))
        );
    }

    /**
     * Sets the APEX session's workspace and application id and logs each result, then fills the
     * deployment map for the compiler's deployment file properties. Values that came from the
     * request are then retyped as APEX_INTERNAL with the same raw value. Subscription overrides
     * are applied last, so they replace any value gathered earlier.
     */
    protected Map<String, DeploymentValue> setApexSessionProperties(APEXLangImportRequest request, BigDecimal workspaceId, APEXLangDeploymentFile deploymentFile, String mmdVersion) throws SQLException, ApexQueryException, InvalidParameterException {
        Map<String, DeploymentValue> deploymentInfo = new HashMap<>();
        APEXLangUtils.SetApexSessionPropertyResult setWorkspaceResult = APEXLangUtils.setApexSessionWorkspace(sqlDeps.conn, workspaceId, null, deploymentFile);
        log.info(setWorkspaceResult.getLogMessage());

        APEXLangUtils.SetApexSessionPropertyResult setAppIdResult = APEXLangUtils.setApexSessionApplicationId(deploymentFile, sqlDeps.conn, request.getApplicationId());
        log.info(setAppIdResult.getLogMessage());

        // Servlet-level subscription JSON keys are applied explicitly via addSubscriptionRequestOverrides below.
        List<String> specialDeploymentFileProps = List.of("subscription.masterApps", "subscription.mode");
        List<APEXSessionProperty> sessionProperties = APEXSessionProperty.getAPEXSessionProperties(
                APEXLangCompiler.getInstance(mmdVersion).getDeploymentFileProperties());
        // Records every map key whose value the request supplied, so those entries can be retyped
        // after population.
        Set<String> requestProvidedKeys = new HashSet<>();
        APEXLangUtils.populateDeploymentInfo(deploymentInfo,
                specialDeploymentFileProps,
                sessionProperties,
                deploymentFile,
                sqlDeps.conn,
                property -> {
                    Object propertyInput = getRequestPropertyInput(request, property);
                    if (propertyInput != null) {
                        String key = property.getDeploymentInfoMapKey();
                        if (key != null) {
                            requestProvidedKeys.add(key);
                        }
                    }
                    return propertyInput;
                },
                propResult -> log.info(propResult.getLogMessage()));
        // A key is retyped only if population actually stored a value for it, because the loop
        // skips keys with no entry.
        for (String key : requestProvidedKeys) {
            DeploymentValue existing = deploymentInfo.get(key);
            if (existing != null) {
                deploymentInfo.put(key, new DeploymentValue(existing.getRawValue(), DeploymentValue.Type.APEX_INTERNAL));
            }
        }
        addSubscriptionRequestOverrides(request, deploymentInfo);
        return deploymentInfo;
    }

    /**
     * Used on the zip path, where the compile support builds the rest of the deployment info. The
     * map holds only the subscription keys the request sets.
     */
    protected Map<String, DeploymentValue> getSpecialDeploymentPropertyOverrides(APEXLangImportRequest request) {
        Map<String, DeploymentValue> deploymentInfo = new HashMap<>();
        addSubscriptionRequestOverrides(request, deploymentInfo);
        return deploymentInfo;
    }

    /**
     * Writes the subscription keys only when the request supplies them. Absent fields leave any
     * existing entries in the map untouched. Mappings are stored as their JSON string and the mode
     * as an integer.
     */
    protected void addSubscriptionRequestOverrides(APEXLangImportRequest request, Map<String, DeploymentValue> deploymentInfo) {
        String subscriptionMappings = request.getSubscriptionMappingsJsonStringify();
        if (subscriptionMappings != null) {
            deploymentInfo.put("subscription.masterApps",
                    new DeploymentValue(subscriptionMappings, DeploymentValue.Type.APEX_INTERNAL));
        }
        Integer subscriptionMode = request.getSubscriptionMode();
        if (subscriptionMode != null) {
            deploymentInfo.put("subscription.mode",
                    new DeploymentValue(subscriptionMode, DeploymentValue.Type.APEX_INTERNAL));
        }
    }

    /**
     * Reason key and default text shared by every BadRequestException built in this class.
     */
    public static String REASON_REQUEST = "request";
    public static String REASON_REQUEST_DEFAULT = "Invalid request parameters";
}
