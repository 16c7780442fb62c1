package oracle.dbtools.baas;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Class that provides utility functions to
 *  - read request body
 *  - validate client authentication
 *  - validate projects
 *  - build responses
 */
public class BAAS {
    static String sqlFailureMetadata(SQLException e) {
        return "SQLState=%s, vendorCode=%d".formatted(e.getSQLState(), e.getErrorCode());
    }

    public static class Project {
        public static final String REQUEST_ATTRIBUTE = Project.class.getName();

        private final Connection conn;
        private final Log log;
        private final JsonObject projectInfo;

        public Project(Connection conn, Log log, String projectId) {
            this.conn = conn;
            this.log  = log;
            this.projectInfo = init(projectId);
        }

        private JsonObject init(String projectId) {
            try (var stmt = this.conn.prepareCall(buildPLSQLBlock())) {
                stmt.setString(1, projectId);
                // Registering the output parameter
                stmt.registerOutParameter(2, java.sql.Types.INTEGER);
                stmt.registerOutParameter(3, Types.CHAR);
                // Execute the statement
                stmt.execute();
                int result = stmt.getInt(2);
                if (result != 200) {
                    log.warning("Project lookup failed: status=" + result);
                    return null;
                }
                return jakarta.json.Json.createReader(new java.io.StringReader(stmt.getString(3))).readObject();
            } catch (SQLException e) {
                log.warning("Project lookup failed: " + sqlFailureMetadata(e));
                return null;
            }
        }

        public boolean checkAccess() {
            return this.projectInfo != null;
        }

        /**
         * Returns the {@link Project} stored on the current request.
         *
         * @param request request handled inside a project route
         * @return project stored on the request, or {@code null} when no project is attached
         */
        public static Project from(HttpServletRequest request) {
            Object project = request.getAttribute(REQUEST_ATTRIBUTE);
            return project instanceof Project p ? p : null;
        }

        /**
         * Fetches the IDCS SDK configuration of the project: domain URL, client id,
         * client secret and self registration profile.
         *
         * @return json object containing idcs sdk config values, or {@code null} when none is found
         */
        public JsonObject getIDCSApp() {
            JsonObject res = null;
            String sqlString = "SELECT BAASSYS.DBMS_BAAS.GET_IDCS_SDK_ENTRY(?) from dual";
            String jsonString = null;
            String domainURL,
                    clientID,
                    clientSecret,
                    selfRegistrationProfile;
            JsonObject r_data = null;
            String projectId = this.getProjectId();

            try (PreparedStatement statement = this.conn.prepareStatement(sqlString)) {
                statement.setString(1, projectId);
                try (ResultSet results = statement.executeQuery()) {
                    if (results.next()) {
                        jsonString = results.getString(1);
                    }
                }
            } catch (SQLException e) {
                log.severe("Error fetching IDCS app: " + sqlFailureMetadata(e));
            }
            if (jsonString == null) {
                return null;
            }

            try (JsonReader jsonReader = Json.createReader(new StringReader(jsonString))) {
                r_data = jsonReader.readObject();
            }
            domainURL = r_data.getString("domain_url");
            clientID = r_data.getString("clientId");
            clientSecret = r_data.getString("clientSecret");
            selfRegistrationProfile = r_data.getString("selfRegistrationProfile");
            log.fine("getIDCSApp: IDCS SDK configuration loaded for project.");
            res = Json.createObjectBuilder()
                    .add("domainURL", domainURL)
                    .add("clientID", clientID)
                    .add("clientSecret", clientSecret)
                    .add("selfRegistrationProfile", selfRegistrationProfile)
                    .build();
            return res;
        }

        public String getProjectId() {
            return this.projectInfo.getString("project_id");
        }

        public JsonObject getProjectInfo() {
            return this.projectInfo;
        }

        public String getAuthId() {
            return this.projectInfo.getString("auth_id");
        }

        public String getAuthType() {
            return this.projectInfo.getString("auth_type");
        }

        public String getObjsId() {
            return this.projectInfo.getString("objs_id");
        }

        public String getObjsType() {
            return this.projectInfo.getString("objs_type");
        }

        public JsonObject getObjectStore() {
            JsonObject response;
            try (var stmt = this.conn.prepareCall(getObjectStorePLSQL())) {
                stmt.setString(1, this.getProjectId());
                // Registering the output parameter
                stmt.registerOutParameter(2, java.sql.Types.INTEGER);
                stmt.registerOutParameter(3, Types.CHAR);
                // Execute the statement
                stmt.execute();
                int status = stmt.getInt(2);
                if (status != 200) {
                    log.severe("Error fetching ObjectStore details: status=" + status);
                    return null;
                }
                response = jakarta.json.Json.createReader(new java.io.StringReader(stmt.getString(3))).readObject();
                return response;
            } catch (SQLException e) {
                log.severe("Error fetching ObjectStore details: " + sqlFailureMetadata(e));
                return null;
            }
        }

        public Connection getConnection() {
            return this.conn;
        }

        /**
         * Check if an App ID is valid
         *
         * @param apiKey App ID to validate
         * @return true iff the apiKey is valid, false otherwise
         */
        public boolean validApiKey(String apiKey) {
            String sqlString = " select active from baas_application_metadata where project_id = ? and app_id = ?";
            try (PreparedStatement statement = conn.prepareStatement(sqlString)) {
                statement.setString(1, this.getProjectId());
                statement.setString(2, apiKey);
                try (ResultSet results = statement.executeQuery()) {
                    return results.next() && results.getInt(1) == 1;
                }
            } catch (SQLException e) {
                log.severe("Error validating API key: " + sqlFailureMetadata(e));
                return false;
            }
        }

        /**
         * Check if an App ID is valid for an API URL version.
         *
         * @param apiKey       App ID to validate
         * @param requestedApiVersion versioned API segment from the request path
         * @return true iff the apiKey is valid for the requested API version, false otherwise
         */
        public boolean validApiKey(String apiKey, String requestedApiVersion) {
            Integer requestedVersion = requestedApiVersionNumber(requestedApiVersion);
            if (requestedVersion == null) {
                return validApiKey(apiKey);
            }
            String sqlString = " select active, version from baas_application_metadata where project_id = ? and app_id = ?";
            try (PreparedStatement statement = conn.prepareStatement(sqlString)) {
                statement.setString(1, this.getProjectId());
                statement.setString(2, apiKey);
                try (ResultSet results = statement.executeQuery()) {
                    if (!results.next() || results.getInt(1) != 1) return false;
                    return results.getInt(2) == requestedVersion;
                }
            } catch (SQLException e) {
                log.severe("Error validating API key: " + sqlFailureMetadata(e));
                return false;
            }
        }

        public PLSQLResponse generateOnPremToken(JsonObject authInfo, String scope, Integer ttls) {
            try (CallableStatement statement = this.conn.prepareCall(GENERATE_TOKEN_PLSQL)) {
                statement.setString(1, authInfo.toString());
                statement.setString(2, scope);
                statement.setInt(3, ttls);
                statement.registerOutParameter(4, Types.INTEGER);
                statement.registerOutParameter(5, Types.CHAR);

                statement.execute();
                Integer status = statement.getInt(4);
                String jsonResponse = statement.getString(5);
                return new PLSQLResponse(status, Json.createReader(new StringReader(jsonResponse)).readObject());
            } catch (SQLException e) {
                log.warning("BaaS auth operation failed: operation=GENERATE, " + sqlFailureMetadata(e));
                return null;
            }
        }


        private static String GENERATE_TOKEN_PLSQL = new StringBuilder()
                .append("DECLARE ")
                .append("    auth_obj      json_object_t := json_object_t.parse(?); ")
                .append("    response_obj  json_object_t; ")
                .append("    status_num    NUMBER; ")
                .append("BEGIN ")
                .append("    BAASSYS.DBMS_BAAS.OBAAS_GENERATE_TOKEN( ")
                .append("        PROJECT_ID     => SYS_CONTEXT('BAAS_PROJECT_CTX', 'project_id'), ")
                .append("        AUTH           => auth_obj, ")
                .append("        SCOPE          => ?, ")
                .append("        TTL_IN_SEC     => ?, ")
                .append("        P_RESPONSE     => response_obj, ")
                .append("        STATUS         => status_num ")
                .append("    ); ")
                .append("    ? := status_num; ")
                .append("    ? := response_obj.stringify; ")
                .append("END; ")
                .toString();


        private static String buildPLSQLBlock() {
            var sb = new StringBuilder();
            sb.append("declare\n");
            sb.append("  l_response   json_object_t := new json_object_t();\n");
            sb.append("  ret          number;\n");
            sb.append("begin\n");
            sb.append("  if(not BAASSYS.DBMS_BAAS.CHECK_PROJECT_ACCESS(?)) then\n");
            sb.append("     ret := BAASSYS.DBMS_BAAS.BAAS_NOT_FOUND;\n");
            sb.append("     l_response.put('error', 'Project Not Found');\n");
            sb.append("  else\n");
            sb.append("     ret := BAASSYS.DBMS_BAAS.BAAS_OK;\n");
            sb.append("     l_response.put('project_id', sys_context('BAAS_PROJECT_CTX', 'project_id'));\n");
            sb.append("     l_response.put('objs_id', sys_context('BAAS_PROJECT_CTX', 'default_objs'));\n");
            sb.append("     l_response.put('objs_type', sys_context('BAAS_PROJECT_CTX', 'def_objs_type'));\n");
            sb.append("     l_response.put('auth_id', sys_context('BAAS_PROJECT_CTX', 'default_auth'));\n");
            sb.append("     l_response.put('auth_type', sys_context('BAAS_PROJECT_CTX', 'def_auth_type'));\n");
            sb.append("     l_response.put('project_name', sys_context('BAAS_PROJECT_CTX', 'project_name'));\n");
            sb.append("     l_response.put('project_tag', sys_context('BAAS_PROJECT_CTX', 'project_tag'));\n");
            sb.append("     l_response.put('project_owner', sys_context('BAAS_PROJECT_CTX', 'project_owner'));\n");
            sb.append("     l_response.put('current_role', sys_context('BAAS_PROJECT_CTX', 'current_role'));\n");
            sb.append("  end if;\n\n");
            sb.append("  ? := ret;\n\n");
            sb.append("  ? := l_response.stringify;\n");
            sb.append("end;\n");
            return sb.toString();
        }

        private static String getObjectStorePLSQL() {
            var sb = new StringBuilder();
            sb.append("declare\n");
            sb.append("  l_response   json_object_t := new json_object_t();\n");
            sb.append("begin\n");
            sb.append("  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETOBJSPROFILE(?, l_response, ?);\n");
            sb.append("  ? := l_response.stringify;\n");
            sb.append("end;\n");
            return sb.toString();
        }

        private static Integer requestedApiVersionNumber(String requestedApiVersion) {
            if ("v1".equals(requestedApiVersion)) {
                return 1;
            }
            if ("v2".equals(requestedApiVersion)) {
                return 2;
            }
            return null;
        }
    }

    /**
     * Helper class to manipulate HttpServletResponse objects
     */
    public static class Response {
        private static final int BUFFER_SIZE = 65536; // 64KB

        /**
         * Send the appropriate responds to the client. If a response body exists then call
         * onError with it, otherwise just set the status.
         *
         * @param resp     HttpServletRespond object return to the caller
         * @param response PLSQLResponse containing status code, error message and response
         * @throws IOException if the response cannot be written
         */
        public static void sendResponse(HttpServletResponse resp, PLSQLResponse response) throws IOException {
            int status = response.getStatusCode();
            if (response.responseExists()) {
                onError(resp, status, response.getResponse());
                return;
            }
            resp.setStatus(status);
        }

        /**
         * Failure handler for BaaS servlet responses.
         *
         * <p>Sets the status and {@code Content-Type}, then writes a JSON error body through the
         * response writer. Do not call this method after the response is committed; HTTP status and
         * headers cannot be changed afterward.</p>
         *
         * @param resp function's servlet response
         * @param status HTTP status
         * @param errorMsg Error message
         * @throws IOException if the response cannot be written
         */
        public static void onError(HttpServletResponse resp, int status, String errorMsg) throws IOException {
            resp.setStatus(status);
            resp.setContentType("application/json");
            var out = resp.getWriter();
            String safeErrorMsg = errorMsg == null ? "Internal server error" : errorMsg;
            JsonObject jsonError = Json.createObjectBuilder().add("error", safeErrorMsg).build();
            out.print(jsonError.toString());
            out.flush();
        }

        /**
         * Failure handler for BaaS servlet responses.
         *
         * <p>Sets the status and {@code Content-Type}, then writes a JSON error body through the
         * response writer. Do not call this method after the response is committed; HTTP status and
         * headers cannot be changed afterward.</p>
         *
         * @param resp      the servlet response
         * @param errorCode the SQL error code describing the failure
         * @throws IOException if the response cannot be written
         */
        public static void onError(HttpServletResponse resp, SQLErrorCode errorCode) throws IOException {
            resp.setStatus(errorCode.statusCode());
            resp.setContentType("application/json");
            JsonObject jsonError = Json.createObjectBuilder()
                    .add("code", errorCode.code())
                    .add("error", errorCode.message())
                    .build();
            var out = resp.getWriter();
            out.print(jsonError.toString());
            out.flush();
        }

        /**
         * Failure handler for BaaS servlet responses.
         *
         * <p>Sets the status and {@code Content-Type}, then writes a JSON error body through the
         * response writer. Do not call this method after the response is committed; HTTP status and
         * headers cannot be changed afterward.</p>
         *
         * @param resp function's servlet response
         * @param status HTTP status
         * @param errorObject JSON-formatted error object
         * @throws IOException if the response cannot be written
         */
        public static void onError(HttpServletResponse resp, int status, JsonObject errorObject) throws IOException {
            resp.setStatus(status);
            resp.setContentType("application/json");
            var out = resp.getWriter();
            out.print(errorObject.toString());
            out.flush();
        }

        /**
         * Failure handler for streaming BaaS servlet responses.
         *
         * <p>Like {@code onError}, but writes the JSON error body through the response output stream
         * instead of the writer. Do not call this method after the response is committed; HTTP status
         * and headers cannot be changed afterward.</p>
         *
         * @param resp function's servlet response
         * @param status HTTP status
         * @param errorMsg Error message
         * @throws IOException if the response cannot be written
         */
        public static void onStreamingError(HttpServletResponse resp, int status, String errorMsg) throws IOException {
            String safeErrorMsg = errorMsg == null ? "Internal server error" : errorMsg;
            JsonObject jsonError = Json.createObjectBuilder().add("error", safeErrorMsg).build();
            onStreamingError(resp, status, jsonError);
        }

        /**
         * Failure handler for streaming BaaS servlet responses.
         *
         * <p>Like {@code onError(resp, status, JsonObject)}, but writes the body through the response
         * output stream as UTF-8 instead of the writer. Do not call this method after the response is
         * committed; HTTP status and headers cannot be changed afterward.</p>
         *
         * @param resp function's servlet response
         * @param status HTTP status
         * @param errorObject JSON-formatted error object
         * @throws IOException if the response cannot be written
         */
        public static void onStreamingError(HttpServletResponse resp, int status, JsonObject errorObject) throws IOException {
            resp.setStatus(status);
            resp.setContentType("application/json");
            OutputStream out = resp.getOutputStream();
            out.write(errorObject.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Set the content type and write the result within the HttpServletResponse
         * @param resp HttpServletResponse object to manipulate
         * @param result result to return to the client
         */
        public static void onSuccess(HttpServletResponse resp, JsonObject result) throws IOException {
            resp.setContentType("application/json");

            var out = resp.getWriter();
            out.print(result.toString());
            out.flush();
        }

        /**
         * Set the content type and write the result within the HttpServletResponse
         * @param resp HttpServletResponse object to manipulate
         * @param result result to return to the client
         */
        public static void onSuccess(HttpServletResponse resp, String result) throws IOException {
            resp.setContentType("application/json");

            var out = resp.getWriter();
            out.print(result);
            out.flush();
        }

        /**
         * Set the HTTP headers and stream the data within the HttpServletResponse
         * @param resp function's servlet response
         * @param data binary data to stream back
         * @param headers HTTP headers for the response; only Content-Type, Last-Modified,
         *                ETag and Content-MD5 are copied. X-Content-Type-Options is always set,
         *                Content-Disposition and Content-Security-Policy when the content
         *                cannot be served inline.
         */
        public static void onSuccess(HttpServletResponse resp, InputStream data, java.util.Map<String, String> headers) throws IOException {
            String contentType = null;

            if (headers != null) {
                for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() == null || header.getValue() == null) continue;
                    String value = header.getValue();
                    if (!isSafeHeaderValue(value)) continue;
                    String headerName = header.getKey().toLowerCase(java.util.Locale.ROOT);
                    switch (headerName) {
                        case "content-type" -> {
                            resp.setHeader("Content-Type", value);
                            contentType = value;
                        }
                        case "last-modified" -> resp.setHeader("Last-Modified", value);
                        case "etag" -> resp.setHeader("ETag", value);
                        case "content-md5" -> resp.setHeader("Content-MD5", value);
                        default -> {
                        }
                    }
                }
            }

            resp.setHeader("X-Content-Type-Options", "nosniff");

            if (!canServeInline(contentType)) {
                resp.setHeader("Content-Disposition", "attachment");
                resp.setHeader("Content-Security-Policy", "sandbox");
            }

            copyTo(data, resp.getOutputStream());
        }

        private static boolean canServeInline(String contentType) {
            String mediaType = mediaType(contentType);
            if (mediaType == null) return false;
            return isInlineRasterImage(mediaType)
                    || "application/pdf".equals(mediaType)
                    || "text/plain".equals(mediaType);
        }

        private static boolean isInlineRasterImage(String mediaType) {
            return "image/png".equals(mediaType)
                    || "image/jpeg".equals(mediaType)
                    || "image/gif".equals(mediaType)
                    || "image/webp".equals(mediaType)
                    || "image/avif".equals(mediaType)
                    || "image/bmp".equals(mediaType)
                    || "image/x-icon".equals(mediaType);
        }

        private static String mediaType(String contentType) {
            if (contentType == null) return null;
            int parametersStart = contentType.indexOf(';');
            String mediaType = (parametersStart >= 0
                    ? contentType.substring(0, parametersStart)
                    : contentType).trim().toLowerCase(java.util.Locale.ROOT);
            return mediaType.isEmpty() ? null : mediaType;
        }

        private static boolean isSafeHeaderValue(String value) {
            return value.indexOf('\r') < 0
                    && value.indexOf('\n') < 0
                    && value.indexOf('\u0000') < 0;
        }

        private static void copyTo(InputStream in, OutputStream out) throws IOException {
            try (ReadableByteChannel inChannel = Channels.newChannel(in);
                 WritableByteChannel outChannel = Channels.newChannel(out)) {
                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

                while (inChannel.read(buffer) != -1) {
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        outChannel.write(buffer);
                    }
                    buffer.clear();
                }

                buffer.flip();
                while (buffer.hasRemaining()) {
                    outChannel.write(buffer);
                }
            }
        }
    }

    /**
     * Helper class to Read JsonObject from InputStream and parse HttpServletRequest
     */
    public static class Request {
        private static final int REQUEST_BODY_BUFFER_SIZE = 8192;

        /**
         * Read the body and return the JsonObject
         * @param requestBody Input stream containing the body of the requests
         * @return JsonObject with the body
         */
        public static jakarta.json.JsonObject readBody(InputStream requestBody) {
            var jsonReader = jakarta.json.Json.createReader(requestBody);
            return jsonReader.readObject();
        }

        /**
         * Read and parse the request body after enforcing a byte limit.
         *
         * @param request request containing the incoming payload
         * @param maxBodyBytes maximum accepted payload size in bytes
         * @return parsed JSON body
         * @throws IOException if the request body cannot be read
         * @throws BodyTooLargeException if the body exceeds {@code maxBodyBytes}
         */
        public static JsonObject safeReadBody(HttpServletRequest request, int maxBodyBytes) throws IOException, BodyTooLargeException {
            return readBody(new ByteArrayInputStream(readBodyBytes(request, maxBodyBytes)));
        }

        /**
         * Read the request body after enforcing a byte limit.
         *
         * @param request request containing the incoming payload
         * @param maxBodyBytes maximum accepted payload size in bytes
         * @return request body bytes
         * @throws IOException if the request body cannot be read
         * @throws BodyTooLargeException if the body exceeds {@code maxBodyBytes}
         */
        public static byte[] readBodyBytes(HttpServletRequest request, int maxBodyBytes) throws IOException, BodyTooLargeException {
            long contentLength = request.getContentLengthLong();
            if (contentLength > maxBodyBytes) {
                throw new BodyTooLargeException();
            }
            return readBodyBytes(request.getInputStream(), maxBodyBytes);
        }

        public static String getBearerToken(HttpServletRequest request) {
            String authorization = request.getHeader("Authorization");
            String prefix = "Bearer ";
            if (authorization == null || !authorization.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
            String token = authorization.substring(prefix.length()).trim();
            return token.isEmpty() ? null : token;
        }

        public static byte[] readBodyBytes(InputStream requestBody, int maxBodyBytes) throws IOException, BodyTooLargeException {
            if (maxBodyBytes < 1) {
                throw new IllegalArgumentException("maxBodyBytes must be greater than zero");
            }
            var output = new ByteArrayOutputStream();
            var buffer = new byte[REQUEST_BODY_BUFFER_SIZE];
            long totalBytes = 0;
            int bytesRead;
            while ((bytesRead = requestBody.read(buffer)) != -1) {
                if (totalBytes > maxBodyBytes - bytesRead) {
                    throw new BodyTooLargeException();
                }
                output.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            return output.toByteArray();
        }

        public static class BodyTooLargeException extends Exception {
            public BodyTooLargeException() {
                super("Payload Too Large");
            }
        }

        /**
         * Thrown when the client request fails authorization validation
         */
        public static class AuthenticationException extends Exception {
            public final int statusCode;
            public AuthenticationException(int statusCode) {
                super("Error: Invalid token provided");
                this.statusCode = statusCode;
            }
        }

        public static boolean checkBody(jakarta.json.JsonObject data, String... parameters) {
            for (String parameter : parameters) {
                if (!data.containsKey(parameter)) {
                    return false;
                }
            }
            return true;
        }

        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest request) throws Exception {
            return getAuthIfValid(conn, log, request, null);
        }

        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest request, String scope) throws Exception {
            String authenticated_user = request.getRemoteUser();
            String jwt = request.getHeader("Authorization");

            var plsqlBlock = new StringBuilder();
                plsqlBlock.append(" declare ");
                plsqlBlock.append("   auth    json_object_t; ");
                plsqlBlock.append("   result  pls_integer; ");
                plsqlBlock.append("   auth_t  clob := NULL; ");
                plsqlBlock.append(" begin ");

            if (scope != null) {
                plsqlBlock.append("   result := BAASSYS.DBMS_BAAS.IS_VALID_CLIENT_REQUEST(?, ?, auth, ?); ");
            } else {
                plsqlBlock.append("   result := BAASSYS.DBMS_BAAS.IS_VALID_CLIENT_REQUEST(?, ?, auth); ");
            }

            plsqlBlock.append("   if (auth is not null) then ");
            plsqlBlock.append("       auth_t := auth.to_Clob;");
            plsqlBlock.append("   end if; ");

            plsqlBlock.append("   ? := auth_t; ");
            plsqlBlock.append("   ? := result; ");
            plsqlBlock.append(" end; ");
            try (var statement = conn.prepareCall(plsqlBlock.toString())) {
                statement.setString(1, jwt);
                statement.setString(2, authenticated_user);
                Clob auth_t;
                Integer status;
                if (scope != null) {
                    statement.setString(3, scope);
                    statement.registerOutParameter(4, Types.CLOB);
                    statement.registerOutParameter(5, Types.INTEGER);
                } else {
                    statement.registerOutParameter(3, Types.CLOB);
                    statement.registerOutParameter(4, Types.INTEGER);
                }
                statement.execute();

                // read the auth clob and status out parameters
                if (scope != null) {
                    auth_t = statement.getClob(4);
                    status = statement.getInt(5);
                } else {
                    auth_t = statement.getClob(3);
                    status = statement.getInt(4);
                }

                if (status != 200) throw new BAAS.Request.AuthenticationException(status);
                if (auth_t == null) return null;

                try (java.io.Reader authReader = auth_t.getCharacterStream();
                     var authChars = new java.io.StringWriter()) {
                    authReader.transferTo(authChars);
                    return new java.io.ByteArrayInputStream(authChars.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (SQLException e) {
                log.warning("Error validating auth for request: " + sqlFailureMetadata(e));
                throw new Exception("Invalid authorization token");
            }
        }

        /**
         * Evaluates the OCI object store security rule through OBAAS_SECRULE_OCIOBJS, passing
         * the auth, request metadata and resource metadata.
         *
         * @return true when the rule allows the operation, false otherwise
         */
        public static boolean applySecurityRuleForOCI(
                Connection conn,
                Log log,
                String objectPath,
                InputStream authStream,
                ObjectStoreOpType opType,
                JsonObject requestMetadata,
                JsonArray resourceMetadata
        ) {
            Boolean allowedbySecRule = true;
            String reqMeta = requestMetadata == null ? null : requestMetadata.toString();
            String resMeta = resourceMetadata == null ? null : resourceMetadata.toString();
            var plsqlBlock = new StringBuilder();
            plsqlBlock.append(" declare \n");
            plsqlBlock.append("   auth    json_object_t := NULL; \n");
            plsqlBlock.append("   req     json_object_t := NULL; \n");
            plsqlBlock.append("   res     json_array_t := NULL; \n");
            plsqlBlock.append("   result  pls_integer; \n");
            plsqlBlock.append("   auth_t  clob := ?; \n");
            plsqlBlock.append("   req_t   clob := ?; \n");
            plsqlBlock.append("   res_t   clob := ?; \n");
            plsqlBlock.append("   l_resp  json_object_t; \n");
            plsqlBlock.append("   l_proj  varchar2(100) := SYS_CONTEXT('BAAS_PROJECT_CTX', 'project_id'); \n");
            plsqlBlock.append(" begin \n");
            plsqlBlock.append("     if (auth_t is not NULL) then \n");
            plsqlBlock.append("         auth := JSON_OBJECT_T(auth_t); \n");
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append("     if (req_t is not NULL) then \n");
            plsqlBlock.append("         req := JSON_OBJECT_T(req_t); \n");
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append("     if (res_t is not NULL) then \n");
            plsqlBlock.append("         res := JSON_ARRAY_T(res_t); \n");
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append("     BAASSYS.DBMS_BAAS.OBAAS_SECRULE_OCIOBJS(l_proj, ?, auth, req, res, ?, result, l_resp); \n");
            plsqlBlock.append("     ? := result; \n");
            plsqlBlock.append("     if(result <> BAASSYS.DBMS_BAAS.BAAS_OK) then \n");
            plsqlBlock.append("         ? := l_resp.stringify; \n");
            plsqlBlock.append("     end if; \n");
            plsqlBlock.append(" end; \n");

            try (var statement = conn.prepareCall(plsqlBlock.toString())) {

                statement.setCharacterStream(1, authStream == null ? null : new java.io.InputStreamReader(authStream, StandardCharsets.UTF_8));
                statement.setString(2, reqMeta);
                statement.setString(3, resMeta);
                statement.setString(4, objectPath);
                statement.setInt(5, opType.getValue());
                statement.registerOutParameter(6, java.sql.Types.INTEGER);
                statement.registerOutParameter(7, Types.CHAR);
                statement.execute();

                // read the status out parameter
                Integer status = statement.getInt(6);
                if (status != 200) {
                    log.info("OCI ObjectStore security rule failed: status=" + status);
                    allowedbySecRule = false;
                }
            } catch (SQLException e) {
                log.warning("Error checking security rule for OCI ObjectStore: " + sqlFailureMetadata(e));
                allowedbySecRule = false;
            }
            return allowedbySecRule;
        }

        public enum ObjectStoreOpType {
            BAAS_READ_RULE(0),
            BAAS_WRITE_RULE(1),
            BAAS_LIST_RULE(2),
            BAAS_GET_RULE(3),
            BAAS_CREATE_RULE(4),
            BAAS_UPDATE_RULE(5),
            BAAS_DELETE_RULE(6);

            private final int value;

            ObjectStoreOpType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
