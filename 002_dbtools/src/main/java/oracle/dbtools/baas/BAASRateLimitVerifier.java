/*
 * Verifier that asks a database procedure whether a BAAS request is within its rate limit, and
 * rejects the request otherwise. It works out an operation name from the request URI or the
 * requesttype parameter, takes the email parameter, the remote address and the X-Forwarded-For
 * header, and passes all four to the procedure. Any returned status other than 200 is thrown as a
 * verifier exception carrying that status and a fixed error body; SQL failures become a 500.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class BAASRateLimitVerifier implements BAASVerifier {
  private final Connection conn;
  private final Log log;

  private static final String EMAIL_PARAM = "email";
  private static final String ERROR_PARAM = "error";
  private static final String REQUEST_TYPE_PARAM = "requesttype";
  private static final String ADD_USER_OPERATION = "adduser";
  private static final String ADD_USER_URI_SUFFIX = "/useradd";
  private static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";

  /**
   * The project id comes from the database session context rather than from the request, so the
   * injected connection must already carry that context. Placeholders 1 to 4 are the inputs, 5
   * receives the status and 6 receives the response text.
   */
  private static final String ENFORCE_RATE_LIMIT_PLSQL =
      "declare\n" +
      "  p_response json_object_t;\n" +
      "  status number;\n" +
      "begin\n" +
      "  BAASSYS.DBMS_BAAS.OBAAS_ENFORCE_RATE_LIMIT(sys_context('BAAS_PROJECT_CTX', 'project_id'), ?, ?, ?, ?, status, p_response);\n" +
      "  ? := status;\n" +
      "  ? := case when p_response is null then null else p_response.stringify end;\n" +
      "end;\n";


  @Inject
  public BAASRateLimitVerifier(Connection conn, Log log) {
    this.conn = conn;
    this.log = log;
  }

  @Override
  public void verify(HttpServletRequest req) throws Exception {
    // The argument order matches placeholders 1 to 4 of the PL/SQL block.
    final PLSQLResponse result = enforceRateLimit(
      getOperation(req),
      getEmail(req),
      req.getRemoteAddr(),
      req.getHeader(X_FORWARDED_FOR_HEADER)
    );
    // Every non-200 status, not only one specific code, is passed through as the exception's
    // status.
    if (result.getStatusCode() != 200) {
      throw new Exception(result.getStatusCode(), result.getResponse());
    }
  }

  /**
   * A URI ending in /useradd wins over any requesttype parameter; for example,
   * /p/useradd?requesttype=resetpwd yields adduser. When neither applies, the result is a 400.
   */
  private static String getOperation(HttpServletRequest req) throws Exception {
    if (isAddUserRequest(req)) {
      return ADD_USER_OPERATION;
    }

    final String requestType = req.getParameter(REQUEST_TYPE_PARAM);
    if (requestType != null) {
      return mapOperation(requestType);
    }

    throw new Exception(HttpServletResponse.SC_BAD_REQUEST, "Unable to determine rate limit operation");
  }

  /**
   * For add-user requests no email is sent to the procedure, even when an email parameter is
   * present.
   */
  private static String getEmail(HttpServletRequest req) {
    if (isAddUserRequest(req)) {
      return null;
    }
    return req.getParameter(EMAIL_PARAM);
  }

  private PLSQLResponse enforceRateLimit(String operation, String email, String remoteAddress, String xForwardedFor)
      throws Exception {
    try (final CallableStatement stmt = conn.prepareCall(ENFORCE_RATE_LIMIT_PLSQL)) {
      stmt.setString(1, operation);
      setNullableString(stmt, 2, email);
      setNullableString(stmt, 3, remoteAddress);
      setNullableString(stmt, 4, xForwardedFor);
      stmt.registerOutParameter(5, Types.INTEGER);
      stmt.registerOutParameter(6, Types.CHAR);
      stmt.execute();

      // JDBC getInt reads SQL NULL as 0, so a null status counts as a failure and is thrown with
      // status 0.
      final int status = stmt.getInt(5);
      JsonObject response = null;

      // Only the status is read back from the procedure; the failure body is built here with a
      // fixed message.
      if (status != HttpServletResponse.SC_OK) {
        response = Json.createObjectBuilder().add(ERROR_PARAM, "Request rate limit exceeded").build();
      }

      return new PLSQLResponse(status, response);

    } catch (SQLException e) {
      // Only the SQL state and vendor code are logged; the client gets a generic 500 message.
      log.warning("Failed to enforce BAAS request rate limit: SQLState=" + e.getSQLState() + ", vendorCode=" + e.getErrorCode());
      throw new Exception(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to enforce request rate limit");
    }
  }

  private static void setNullableString(CallableStatement stmt, int parameterIndex, String value) throws SQLException {
    if (value == null) {
      stmt.setNull(parameterIndex, Types.VARCHAR);
    } else {
      stmt.setString(parameterIndex, value);
    }
  }

  /**
   * Matching is exact and case-sensitive: verifyemail gives verify, resetpwd gives reset, and
   * anything else, such as VerifyEmail, is a 400.
   */
  private static String mapOperation(String requestType) throws Exception {
    if ("verifyemail".equals(requestType)) {
      return "verify";
    }
    if ("resetpwd".equals(requestType)) {
      return "reset";
    }
    throw new Exception(HttpServletResponse.SC_BAD_REQUEST, "Invalid request type");
  }

  /**
   * This is a plain suffix test, so /x/useradd matches but /x/useradd/ does not.
   */
  private static boolean isAddUserRequest(HttpServletRequest req) {
    final String requestUri = req.getRequestURI();
    return requestUri != null && requestUri.endsWith(ADD_USER_URI_SUFFIX);
  }
}
