/*
 * Checks a refresh token for a project on behalf of an authenticated caller. doPost reads
 * refresh_token from the JSON body and takes the subject from the caller's validated
 * authorization. It then runs a PL/SQL block through checkRefreshToken and returns that block's
 * response and status. When the database reports the token valid, the response's username must
 * equal the caller's subject or the request gets 403, so a caller cannot confirm a token issued to
 * someone else.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", methods = "POST", value = "/_/baas-services/idm/onprem/:project_id/checkRefreshToken"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASCheckRefreshTokenServlet extends BAASOperationServlet {
    private static final String REFRESH_TOKEN_FIELD = "refresh_token";
    private static final String SUBJECT_FIELD = "sub";

    @Inject
    public BAASCheckRefreshTokenServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        JsonObject requestBody = BAAS.Request.readBody(req.getInputStream());
        if (!BAAS.Request.checkBody(requestBody, new String[]{REFRESH_TOKEN_FIELD})) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        // getString with a default returns null when the field is missing or is not a JSON string,
        // so those cases and blank strings all end in 400.
        String refreshToken = requestBody.getString(REFRESH_TOKEN_FIELD, null);
        if (refreshToken == null || refreshToken.isBlank()) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        final String subject;
        // The auth stream is closed by try-with-resources. Any failure while obtaining or parsing
        // it is reported as the same 401, and the claims are read from its "auth" object.
        try (final var authInput = BAAS.Request.getAuthIfValid(conn, log, req)) {
            final var auth = BAAS.Request.readBody(authInput).getJsonObject("auth");
            subject = auth == null ? null : auth.getString(SUBJECT_FIELD, null);
        } catch (Exception e) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }
        if (subject == null || subject.isBlank()) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }

        final PLSQLResponse refreshTokenResponse;
        try {
            refreshTokenResponse = checkRefreshToken(project.getProjectId(), refreshToken);
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(resp, e.statusCode, e.getMessage());
            return;
        }

        final var response = refreshTokenResponse.getResponse();
        // The ownership check runs only when valid is 1. An invalid or absent result is sent back
        // unchanged, since it reveals no other user's details.
        if (response != null && response.getInt("valid", 0) == 1 && !usernameMatchesSubject(response, subject)) {
            BAAS.Response.onError(resp, 403, "Invalid refresh token");
            return;
        }

        BAAS.Response.sendResponse(resp, refreshTokenResponse);
    }

    /**
     * Binds project id and token as inputs 1 and 2, and reads the CLOB response (3) and integer
     * status (4). A null CLOB is turned into an SQLException so it is reported like any other
     * failure, as a 500. The CLOB is freed even when JSON parsing fails.
     */
    PLSQLResponse checkRefreshToken(String projectId, String refreshToken) throws BAASVerifier.Exception {
        try (final var statement = conn.prepareCall(CHECK_REFRESH_TOKEN_PLSQL)) {
            statement.setString(1, projectId);
            statement.setString(2, refreshToken);
            statement.registerOutParameter(3, Types.CLOB);
            statement.registerOutParameter(4, Types.INTEGER);
            statement.execute();

            final var responseClob = statement.getClob(3);
            if (responseClob == null) {
                throw new SQLException("Refresh token validation returned no response");
            }

            final JsonObject response;
            try (Reader responseReader = responseClob.getCharacterStream();
                 JsonReader jsonReader = Json.createReader(responseReader)) {
                response = jsonReader.readObject();
            } finally {
                responseClob.free();
            }

            final var responseStatus = statement.getInt(4);
            return new PLSQLResponse(responseStatus, response);
        } catch (IOException | SQLException | JsonException e) {
            log.warning("Error checking refresh token");
            log.finest(e);
            throw new BAASVerifier.Exception(500, "Error checking refresh token");
        }
    }

    /**
     * Returns false when the response has no username string, because equals(null) is false;
     * subject must be non-null, which doPost ensures.
     */
    static boolean usernameMatchesSubject(JsonObject response, String subject) {
        return subject.equals(response.getString("username", null));
    }

    /**
     * The procedure's JSON_OBJECT_T result is converted to a CLOB inside the block so it can come
     * back through an ordinary CLOB out parameter. The CLOB stays null when the procedure returns
     * no object, and checkRefreshToken rejects that case.
     */
    private static final String CHECK_REFRESH_TOKEN_PLSQL =
        "DECLARE "
        + "    l_response      JSON_OBJECT_T; "
        + "    l_status        NUMBER; "
        + "    l_response_clob CLOB; "
        + "BEGIN "
        + "    BAASSYS.DBMS_BAAS.OBAAS_AUTH_CHECK_REFRESH_TOKEN( "
        + "        PROJECT_ID    => ?, "
        + "        REFRESH_TOKEN => ?, "
        + "        P_RESPONSE    => l_response, "
        + "        STATUS        => l_status "
        + "    ); "
        + "    IF l_response IS NOT NULL THEN "
        + "        l_response_clob := l_response.to_clob; "
        + "    END IF; "
        + "    ? := l_response_clob; "
        + "    ? := l_status; "
        + "END; ";

    private static final long serialVersionUID = -7147812646598104523L;
}
