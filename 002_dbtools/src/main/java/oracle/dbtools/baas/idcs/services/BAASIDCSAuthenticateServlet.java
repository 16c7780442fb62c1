/*
 * Handles IDCS sign-in for a project over HTTP: password and refresh-token grants, multi-factor
 * challenge verification, SMS code delivery, factor enrollment, and listing or deleting a user's
 * factors. Each request is routed by the name of its matched path template, and POST bodies are
 * read under an 8 KiB cap. Every upstream call goes through a new IDCSAuthenticationHelper built
 * from the inherited project and log and the injected HTTP clients. Multi-step flows keep their
 * state in IDCSMfaChallengeSessions, keyed by a challengeId and checked against an
 * mfaSessionToken: a login that needs MFA stores a session, the SMS-send and verify calls read it,
 * and a successful verification removes it. Helper failures arrive as FlowException, are logged at
 * most once, and are answered with their own status and client-facing message.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.idcs.services.IDCSAuthenticationHelper.AuthenticationResult;
import oracle.dbtools.baas.idcs.services.IDCSAuthenticationHelper.FlowException;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Every template shares the :project_id prefix. The name attributes must match the route constants
 * below exactly, because dispatch compares names, not paths. Only mfaCreateSession is limited to
 * GET, so a POST to mfaFactors or mfaFactor reaches doPost and falls through to the grant_type
 * branch.
 */
@Dispatches({
    @PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/authenticate"),
    @PathTemplate(name = "mfaVerify", value = "/_/baas-services/idm/idcs/:project_id/authenticate/mfa/verify"),
    @PathTemplate(name = "mfaSmsChallengeSend", value = "/_/baas-services/idm/idcs/:project_id/authenticate/mfa/challenge/sms/send"),
    @PathTemplate(name = "mfaEnrollStart", value = "/_/baas-services/idm/idcs/:project_id/authenticate/mfa/enroll/start"),
    @PathTemplate(name = "mfaEnrollVerify", value = "/_/baas-services/idm/idcs/:project_id/authenticate/mfa/enroll/verify"),
    @PathTemplate(name = "mfaCreateSession", methods = {"GET"}, value = "/_/baas-services/idm/idcs/:project_id/mfa/createSession"),
    @PathTemplate(name = "mfaFactors", value = "/_/baas-services/idm/idcs/:project_id/authenticate/mfa/factors"),
    @PathTemplate(name = "mfaFactor", value = "/_/baas-services/idm/idcs/:project_id/authenticate/mfa/factors/:factor_id")
})
@Provides({HttpServletBase.class})
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class BAASIDCSAuthenticateServlet extends BAASOperationServlet {
  // Route-name constants used by the do* methods to pick a handler; each must equal a name in
  // @Dispatches.
  private static final String MFA_VERIFY_ROUTE = "mfaVerify";
  private static final String MFA_SMS_CHALLENGE_SEND_ROUTE = "mfaSmsChallengeSend";
  private static final String MFA_ENROLL_START_ROUTE = "mfaEnrollStart";
  private static final String MFA_ENROLL_VERIFY_ROUTE = "mfaEnrollVerify";
  private static final String MFA_CREATE_SESSION_ROUTE = "mfaCreateSession";
  private static final String MFA_FACTORS_ROUTE = "mfaFactors";
  private static final String MFA_FACTOR_ROUTE = "mfaFactor";
  // grant_type values accepted on the plain authenticate route; a missing grant_type counts as
  // user_credentials.
  private static final String USER_CREDENTIALS_GRANT = "user_credentials";
  private static final String REFRESH_TOKEN_GRANT = "refresh_token";
  private static final String MFA_ENROLLMENT_REQUIRED = "MFA_ENROLLMENT_REQUIRED";
  // Shared message for every 401 sent when a challengeId and mfaSessionToken pair does not resolve
  // to a stored session.
  private static final String INVALID_MFA_SESSION = "Invalid MFA session";
  // Body limit passed to safeReadBody: 8_192 bytes, so a 9,000-byte body gets 413 before any
  // routing happens.
  private static final int MAX_BODY_BYTES = 8_192;

  // Injected collaborators. Each handler passes them to a new helper or session store, so the
  // servlet keeps no per-request state of its own.
  private final BAASHttpClients httpClients;
  private final BAASAuthCredentialsMap baasAuthCredentialsMap;

  private static final long serialVersionUID = -7147812646598104522L;

  @Inject
  public BAASIDCSAuthenticateServlet(Log log, Connection conn, PathTemplates pathTemplates,
                                     BAASHttpClients httpClients,
                                     BAASAuthCredentialsMap baasAuthCredentialsMap) {
    // The superclass receives the connection, log and path templates. The handlers use conn, log,
    // pathTemplates and project without declaring them here.
    super(conn, log, pathTemplates);
    this.httpClients = httpClients;
    this.baasAuthCredentialsMap = baasAuthCredentialsMap;
  }

  // The body is read once, before routing, so every POST route shares the same size limit and
  // error mapping.
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    JsonObject reqBody;
    try {
      reqBody = BAAS.Request.safeReadBody(req, MAX_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      // An oversize body answers 413 with the exception's message. Any other read failure or parse
      // failure, checked or runtime, answers the same generic 400.
      BAAS.Response.onError(res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
      return;
    } catch (IOException e) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    } catch (RuntimeException e) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    // The four MFA POST routes are checked first. Any other matched template, the base
    // authenticate route included, is treated as a token request chosen by grant_type.
    String routeName = pathTemplates.matchedTemplate(req).name();
    if (MFA_VERIFY_ROUTE.equals(routeName)) {
      verifyMfaChallenge(reqBody, res);
      return;
    }
    if (MFA_SMS_CHALLENGE_SEND_ROUTE.equals(routeName)) {
      sendSmsMfaChallenge(reqBody, res);
      return;
    }
    if (MFA_ENROLL_START_ROUTE.equals(routeName)) {
      startMfaEnrollment(req, reqBody, res);
      return;
    }
    if (MFA_ENROLL_VERIFY_ROUTE.equals(routeName)) {
      verifyMfaEnrollment(req, reqBody, res);
      return;
    }
    // Example: {"username":"u","password":"p"} with no grant_type goes to credential login;
    // {"grant_type":"refresh_token","refresh_token":"r"} goes to refresh; any other grant_type
    // string gets 400.
    String grantType = reqBody.getString("grant_type", USER_CREDENTIALS_GRANT);
    if (USER_CREDENTIALS_GRANT.equals(grantType)) {
      authenticateWithCredentials(reqBody, res);
    } else if (REFRESH_TOKEN_GRANT.equals(grantType)) {
      refreshToken(reqBody, res);
    } else {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
    }
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // createSession is checked before the factors route. Any GET whose template is neither of
    // these two gets 404.
    if (MFA_CREATE_SESSION_ROUTE.equals(pathTemplates.matchedTemplate(req).name())) {
      createMfaSession(req, res);
      return;
    }
    if (!MFA_FACTORS_ROUTE.equals(pathTemplates.matchedTemplate(req).name())) {
      BAAS.Response.onError(res, HttpServletResponse.SC_NOT_FOUND, "Unknown MFA endpoint");
      return;
    }
    // A null result means userIdFromToken has already written the error response, so the method
    // only returns.
    String userGuid = userIdFromToken(req, res);
    if (userGuid == null) {
      return;
    }
    try {
      // The factors list is requested for the user id taken from the caller's token, never from
      // request input, so a caller can only list their own factors.
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      BAAS.Response.onSuccess(res, helper.getMfaFactors(userGuid));
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Creates a session that lets a signed-in user enroll a factor without a password login. The
  // user comes from the token, and the challenge id and session token returned here are what the
  // enroll start and verify calls must present.
  private void createMfaSession(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String userGuid = userIdFromToken(req, res);
    if (userGuid == null) {
      return;
    }
    IDCSMfaChallengeSessions.Challenge challenge = new IDCSMfaChallengeSessions(baasAuthCredentialsMap, project)
        .createAuthenticatedEnrollmentSession(userGuid);
    // A null challenge means the session store could not create the entry, which is reported only
    // as a generic 500.
    if (challenge == null) {
      BAAS.Response.onError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
      return;
    }
    BAAS.Response.onSuccess(res, Json.createObjectBuilder()
        .add("challengeId", challenge.challengeId())
        .add("mfaSessionToken", challenge.mfaSessionToken())
        .build());
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // DELETE is valid only on the template that carries :factor_id. Without it there is nothing to
    // delete, so other routes get 404.
    if (!MFA_FACTOR_ROUTE.equals(pathTemplates.matchedTemplate(req).name())) {
      BAAS.Response.onError(res, HttpServletResponse.SC_NOT_FOUND, "Unknown MFA endpoint");
      return;
    }
    // The factor id is validated before the token is checked, so a blank id gets 400 even when the
    // caller's token is missing or invalid.
    String factorId = pathTemplates.matchedTemplate(req).parameters().get("factor_id");
    if (factorId == null || factorId.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "factorId is required");
      return;
    }
    String userGuid = userIdFromToken(req, res);
    if (userGuid == null) {
      return;
    }
    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      // The delete is scoped to the token's user id, and the response echoes the factor id back
      // with success set to 1.
      helper.deleteMfaFactor(userGuid, factorId);
      BAAS.Response.onSuccess(res, Json.createObjectBuilder()
          .add("success", 1)
          .add("factorId", factorId)
          .build());
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Starts password login. The result either carries tokens directly or asks for an MFA step, in
  // which case a challenge session is stored and described to the client instead.
  private void authenticateWithCredentials(JsonObject reqBody, HttpServletResponse res) throws IOException {
    if (!BAAS.Request.checkBody(reqBody, "username", "password")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    // Only the username is trimmed; the password is used exactly as sent. A username or password
    // made only of whitespace is rejected with 400.
    String username = reqBody.getString("username", "").trim();
    String password = reqBody.getString("password", "");
    if (username.isBlank() || password.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      AuthenticationResult authResult = helper.authenticateWithMfaSupport(username, password);
      // When the helper needs continuation, no tokens are sent. The username and result are stored
      // in a new challenge session for the later MFA calls.
      if (authResult.requiresContinuation()) {
        sendMfaRequiredResponse(res, username, authResult);
        return;
      }
      BAAS.Response.sendResponse(res, authResult.getTokenResponse());
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Completes login MFA. A one-time code is checked against the factor recorded in the session,
  // and on success the helper's token response is returned.
  private void verifyMfaChallenge(JsonObject reqBody, HttpServletResponse res) throws IOException {
    if (!BAAS.Request.checkBody(reqBody, "challengeId", "mfaSessionToken", "factor", "otpCode")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    String challengeId = reqBody.getString("challengeId", "");
    String mfaSessionToken = reqBody.getString("mfaSessionToken", "");
    String factor = reqBody.getString("factor", "");
    String otpCode = reqBody.getString("otpCode", "");
    if (challengeId.isBlank() || mfaSessionToken.isBlank() || factor.isBlank() || otpCode.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    // The session is looked up by the challengeId/mfaSessionToken pair. A mismatch or unknown id
    // gives null, which answers 401.
    IDCSMfaChallengeSessions sessions = new IDCSMfaChallengeSessions(baasAuthCredentialsMap, project);
    JsonObject session = sessions.read(challengeId, mfaSessionToken);
    if (session == null) {
      BAAS.Response.onError(res, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
      return;
    }
    // The client's factor value must match a factor stored in the session. A blank stored factor
    // or factor type means the client named one the session does not hold, which answers 400.
    String storedFactor = sessions.storedFactor(session, factor);
    if (storedFactor.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    String factorType = sessions.storedFactorType(session, factor);
    String deviceId = sessions.storedDeviceId(session, factor);
    if (factorType.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      // The IDCS request state saved at login is replayed together with the stored factor type and
      // device id. The client supplies only the code, so it cannot redirect verification to
      // another device.
      PLSQLResponse genTokenResult = helper.verifyMfaChallenge(session.getString("requestState", ""),
          factorType, deviceId, otpCode);
      // The session is removed only after a successful verification. On a FlowException it stays,
      // so the client can retry with another code under the same challenge.
      sessions.remove(challengeId);
      BAAS.Response.sendResponse(res, genTokenResult);
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Triggers delivery of an SMS code for a login challenge. It accepts only a factor whose stored
  // type is SMS, compared case-insensitively.
  private void sendSmsMfaChallenge(JsonObject reqBody, HttpServletResponse res) throws IOException {
    if (!BAAS.Request.checkBody(reqBody, "challengeId", "mfaSessionToken", "factor")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    String challengeId = reqBody.getString("challengeId", "");
    String mfaSessionToken = reqBody.getString("mfaSessionToken", "");
    String factor = reqBody.getString("factor", "");
    if (challengeId.isBlank() || mfaSessionToken.isBlank() || factor.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    IDCSMfaChallengeSessions sessions = new IDCSMfaChallengeSessions(baasAuthCredentialsMap, project);
    JsonObject session = sessions.read(challengeId, mfaSessionToken);
    if (session == null) {
      BAAS.Response.onError(res, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
      return;
    }

    String factorType = sessions.storedFactorType(session, factor);
    String deviceId = sessions.storedDeviceId(session, factor);
    if (!"SMS".equalsIgnoreCase(factorType)) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    // resendCode is preferred when the session allows it; otherwise credSubmit is used to issue
    // the first code. Example: resend false and credSubmit true calls issueMfaSmsCode with the
    // stored type and device id; both false answers 400 with no upstream call.
    boolean resend = sessions.allowsOperation(session, "resendCode");
    if (!resend && !sessions.allowsOperation(session, "credSubmit")) {
      log.fine("IDCS SMS MFA challenge unavailable. allowsResendCode=false, allowsCredSubmit=false");
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "SMS delivery is unavailable");
      return;
    }

    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      String operation = resend ? "resendCode" : "credSubmit";
      log.fine("IDCS SMS MFA challenge dispatch. operation=" + operation + ", factor=SMS");
      JsonObject idcsResponse = resend
          ? helper.resendMfaSmsCode(session.getString("requestState", ""))
          : helper.issueMfaSmsCode(session.getString("requestState", ""), factorType, deviceId);
      // The IDCS response is written back into the session so the following verify call uses the
      // updated state. If that write fails, the upstream reply is treated as unusable and answered
      // with 502. The session is kept because verification still follows.
      if (!sessions.storeMfaChallengeState(challengeId, session, idcsResponse)) {
        log.warning(IDCSSafeMessages.operationError("mfaChallengeStateStore"));
        BAAS.Response.onError(res, HttpServletResponse.SC_BAD_GATEWAY, "Invalid IDCS response");
        return;
      }
      log.fine("IDCS SMS MFA challenge dispatch completed. operation=" + operation);
      BAAS.Response.onSuccess(res, Json.createObjectBuilder()
          .add("message", "SMS_CODE_SENT")
          .build());
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Begins enrolling a new TOTP or SMS factor. It needs a valid challenge session plus the
  // caller's own token with a verified email.
  private void startMfaEnrollment(HttpServletRequest req, JsonObject reqBody, HttpServletResponse res)
      throws IOException {
    if (!BAAS.Request.checkBody(reqBody, "challengeId", "mfaSessionToken", "factor")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    String challengeId = reqBody.getString("challengeId", "");
    String mfaSessionToken = reqBody.getString("mfaSessionToken", "");
    // The factor is trimmed and upper-cased with Locale.ROOT before the case-sensitive TOTP/SMS
    // check, so " totp" is accepted as TOTP.
    String factor = reqBody.getString("factor", "").trim().toUpperCase(Locale.ROOT);
    if (challengeId.isBlank() || mfaSessionToken.isBlank() || factor.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    IDCSMfaChallengeSessions sessions = new IDCSMfaChallengeSessions(baasAuthCredentialsMap, project);
    // The session is checked before the token. A bad challenge therefore answers 401 even when the
    // token itself is fine.
    JsonObject session = sessions.read(challengeId, mfaSessionToken);
    if (session == null) {
      BAAS.Response.onError(res, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
      return;
    }

    JsonObject authInfo = authInfoFromToken(req, res);
    if (authInfo == null) {
      return;
    }
    if (!isEmailVerified(authInfo)) {
      emailVerificationRequired(res);
      return;
    }
    String userGuid = authInfo.getString("user_id", "");
    if (userGuid.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN, "Invalid token");
      return;
    }

    // Three conditions must all hold: the session is flagged authenticatedEnrollment, its userGuid
    // equals the token's user id, and the factor is supported. Any failure answers the same 400,
    // so the response does not say which check failed.
    if (!(session.getBoolean("authenticatedEnrollment", false)
        && userGuid.equals(session.getString("userGuid", ""))
        && isSupportedEnrollmentFactor(factor))) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      // The whole request body is passed to the helper alongside the user and factor. The returned
      // enrollment data is stored in the session before the client-facing form of it is sent.
      JsonObject enrollmentResponse = helper.startMfaEnrollment(userGuid, factor, reqBody);
      if (!sessions.storeAuthenticatedEnrollmentState(challengeId, session, factor, enrollmentResponse)) {
        BAAS.Response.onError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
        return;
      }
      BAAS.Response.onSuccess(res, sessions.enrollmentResponse(enrollmentResponse));
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Finishes enrollment by verifying a code for the factor id that the enrollment start recorded
  // in the session.
  private void verifyMfaEnrollment(HttpServletRequest req, JsonObject reqBody, HttpServletResponse res)
      throws IOException {
    if (!BAAS.Request.checkBody(reqBody, "challengeId", "mfaSessionToken", "factorId", "otpCode")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    String challengeId = reqBody.getString("challengeId", "");
    String mfaSessionToken = reqBody.getString("mfaSessionToken", "");
    String factorId = reqBody.getString("factorId", "");
    String otpCode = reqBody.getString("otpCode", "");
    if (challengeId.isBlank() || mfaSessionToken.isBlank() || factorId.isBlank() || otpCode.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    IDCSMfaChallengeSessions sessions = new IDCSMfaChallengeSessions(baasAuthCredentialsMap, project);
    JsonObject session = sessions.read(challengeId, mfaSessionToken);
    if (session == null) {
      BAAS.Response.onError(res, HttpServletResponse.SC_UNAUTHORIZED, INVALID_MFA_SESSION);
      return;
    }

    // The client's factorId must equal the session's enrollmentFactorId exactly. A session that
    // never started enrollment holds "", so it always fails here.
    if (!factorId.equals(session.getString("enrollmentFactorId", ""))) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    String userGuid = session.getString("userGuid", "");
    if (userGuid.isBlank() || session.getString("enrollmentRequestState", "").isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }
    // A token is demanded only when the session is flagged authenticatedEnrollment. It must then
    // belong to the session's user and have a verified email; without the flag, the session pair
    // alone authorizes the verify.
    if (session.getBoolean("authenticatedEnrollment", false)) {
      JsonObject authInfo = authInfoFromToken(req, res);
      if (authInfo == null) {
        return;
      }
      if (!isEmailVerified(authInfo)) {
        emailVerificationRequired(res);
        return;
      }
      String authenticatedUserGuid = authInfo.getString("user_id", "");
      if (!userGuid.equals(authenticatedUserGuid)) {
        BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN, "Invalid token");
        return;
      }
    }
    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      JsonObject verifyResponse = helper.verifyMfaEnrollment(userGuid, factorId,
          session.getString("enrollmentRequestState", ""), otpCode);
      // As with login MFA, the session is dropped only when verification succeeds.
      sessions.remove(challengeId);
      BAAS.Response.onSuccess(res, sessions.enrollmentResponse(verifyResponse));
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    } catch (Exception e) {
      log.warning(IDCSSafeMessages.operationError("mfaEnrollVerify"));
      BAAS.Response.onError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
    }
  }

  // Returns the token's user_id, or null after already writing a 403 or the helper's error. Every
  // caller must stop on null and write nothing more.
  private String userIdFromToken(HttpServletRequest req, HttpServletResponse res) throws IOException {
    JsonObject authInfo = authInfoFromToken(req, res);
    if (authInfo == null) {
      return null;
    }
    String userGuid = authInfo.getString("user_id", "");
    if (userGuid.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN, "Invalid token");
      return null;
    }
    return userGuid;
  }

  // Returns null only after an error response has been written, so callers treat null as "already
  // answered".
  private JsonObject authInfoFromToken(HttpServletRequest req, HttpServletResponse res) throws IOException {
    try {
      return IDCSAuthenticationHelper.authInfoFromBaasToken(conn, log, req);
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
    return null;
  }

  // Accepts either a JSON boolean true or a string that parses as "true"
  private static boolean isEmailVerified(JsonObject authInfo) {
    // Example: JSON true or the string "TRUE" passes, because parseBoolean ignores case; "yes",
    // the number 1 or a missing key fails.
    JsonValue emailVerified = authInfo.get("email_verified");
    return JsonValue.TRUE.equals(emailVerified)
        || (emailVerified instanceof JsonString stringValue && Boolean.parseBoolean(stringValue.getString()));
  }

  private static void emailVerificationRequired(HttpServletResponse res) throws IOException {
    BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN,
        "Email verification is required before MFA enrollment");
  }

  // Case-sensitive on purpose of the caller's normalization: startMfaEnrollment upper-cases the
  // factor first, so only exact "TOTP" or "SMS" reach here as accepted.
  private static boolean isSupportedEnrollmentFactor(String factor) {
    return "TOTP".equals(factor) || "SMS".equals(factor);
  }

  // Package-private. Stores the login's continuation state under a new challenge and returns the
  // challenge details built by the session store, with status 200 set explicitly; a failed store
  // answers 500.
  void sendMfaRequiredResponse(HttpServletResponse res, String username, AuthenticationResult authResult)
      throws IOException {
    IDCSMfaChallengeSessions sessions = new IDCSMfaChallengeSessions(baasAuthCredentialsMap, project);
    IDCSMfaChallengeSessions.Challenge challenge = sessions.store(username, authResult);
    if (challenge == null) {
      BAAS.Response.onError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
      return;
    }
    res.setStatus(HttpServletResponse.SC_OK);
    BAAS.Response.onSuccess(res, sessions.response(challenge, authResult));
  }

  // Exchanges a refresh_token for new tokens. A missing or whitespace-only value gets 400 before
  // any upstream call.
  private void refreshToken(JsonObject reqBody, HttpServletResponse res) throws IOException {
    if (!BAAS.Request.checkBody(reqBody, "refresh_token")) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    String refreshToken = reqBody.getString("refresh_token", "");
    if (refreshToken.isBlank()) {
      BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
      return;
    }

    try {
      IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
      PLSQLResponse refreshResult = helper.refreshToken(refreshToken);
      BAAS.Response.sendResponse(res, refreshResult);
    } catch (FlowException e) {
      logFlowFailure(e);
      BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
    }
  }

  // Skips exceptions already marked as logged, so a failure is not reported twice. The warning
  // carries the operation, the upstream status and the status sent to the client, all through
  // IDCSSafeMessages.
  private void logFlowFailure(FlowException exception) {
    if (!exception.wasLogged()) {
      log.warning(IDCSSafeMessages.operationFailed(exception.getOperation(),
          exception.getUpstreamStatusCode(), exception.statusCode));
    }
  }
}
