/*
 * Completes an on-prem social or SAML login for a project when the identity provider calls back.
 * GET carries an OAuth authorization code and "state", and POST carries a "SAMLResponse" and
 * "RelayState". Both look up the JSON session parameters stored under that id in
 * baasAuthCredentialsMap. When the session holds a code_challenge, the code or assertion is
 * written back into the session and the browser is redirected with the session id as "code".
 * Otherwise an auth provider is built from the stored method, the user is validated and registered
 * or an id token is taken, the session entry is removed, and an HTML page posts the result to the
 * opener window.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.ContextUriOriginVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/callback"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASCallbackServlet extends BAASOperationServlet {
    // SAML Assertion may be long.
    private static final int MAX_SAML_RESPONSE_CHARS = 256 * 1024;
    /**
     * Compared with the declared Content-Length before any parameter is read. A request with no
     * declared length reports -1 and passes, which leaves the character limit on SAMLResponse as
     * the bound.
     */
    private static final int MAX_SAML_CALLBACK_BODY_BYTES = 256 * 1024;

    /**
     * Holds each pending login's parameters as JSON text, keyed by session id (the state or
     * RelayState value); lookups are also scoped by project id.
     */
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    /**
     * Created here around the injected connection and crypto agent; it supplies provider client
     * credentials and registers users.
     */
    private final BAASSocialFlowDriver socialDriver;
    private final BAASHttpClients httpClients;
    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    BAASCallbackServlet(
        Log log,
        Connection conn,
        PathTemplates pathTemplates,
        CryptoAgent cryptoAgent,
        BAASAuthCredentialsMap baasAuthCredentialsMap,
        BAASHttpClients httpClients
    ) {
        super(conn, log, pathTemplates);
        this.socialDriver = new BAASSocialFlowDriver(conn, cryptoAgent, log);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.httpClients = httpClients;
        log.fine("BAASCallbackServlet constructor initialized");
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
            log.fine("BAASCallbackServlet doGet");

            // May be null; nothing in this method checks it before it is stored or handed to the
            // auth provider.
            String authorizationCode = req.getParameter("code");
          
            // The state value is the session id; a state this server never stored finds no entry
            // and ends in 403.
            String sessionId = req.getParameter("state");

            JsonObject sessionParams = retrieveSessionParams(sessionId);
            if (sessionParams == null) {
                log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
                BAAS.Response.onError(resp, 403, "Invalid state or sessionId received");
                return;
            }
            // Redirect flow: the code is not exchanged here but saved into the session, and the
            // browser is sent back to the client with the session id.
            if (isRedirectBasedFlow(sessionParams)) {
                String redirectURI = prepareRedirectBasedLogin(sessionParams, authorizationCode);
                resp.sendRedirect(redirectURI);
                return;
            }
            // The popup response below relies on window.opener, so a mobile session that lacks a
            // code_challenge is refused instead.
            if ("mobile".equals(sessionParams.getString("device", ""))) {
                BAAS.Response.onError(resp, 400, "Invalid mobile social login flow");
                return;
            }
            sendPopupBasedLoginResponse(resp, sessionParams, authorizationCode);

        }

    // SAML callback is implemented as HTTP POST binding
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
            if (req.getContentLengthLong() > MAX_SAML_CALLBACK_BODY_BYTES) {
                BAAS.Response.onError(resp, 413, "Payload Too Large");
                return;
            }

            // In the SAML POST binding, RelayState carries the same session id that "state"
            // carries on the GET path.
            String sessionId = req.getParameter("RelayState");
            log.fine("SAML callback received");

            JsonObject sessionParams = retrieveSessionParams(sessionId);
            if (sessionParams == null) {
                log.fine("Unknown session Id encountered. Either the sessionId is expired or CSRF Violation occurred.");
                BAAS.Response.onError(resp, 403, "Invalid state or sessionId received");
                return;
            }

            log.fine("Valid session param found!");

            String samlResponse = req.getParameter("SAMLResponse");
            if (samlResponse == null || samlResponse.isEmpty()) {
                BAAS.Response.onError(resp, 400, "Missing SAMLResponse");
                return;
            }

            // Counted in UTF-16 chars, independently of the byte check on the body above.
            if (samlResponse.length() > MAX_SAML_RESPONSE_CHARS) {
                BAAS.Response.onError(resp, 413, "Payload Too Large");
                return;
            }

            // Audience and destination are passed on to the SAML auth provider
            JsonObject samlSessionParams = Json.createObjectBuilder(sessionParams)
                .add("audience", project.getProjectId())
                .add("destination", req.getRequestURI())
                .build();

            // Same branch order as doGet, but the raw SAML assertion takes the place of the
            // authorization code as auth_param.
            if (isRedirectBasedFlow(samlSessionParams)) {
                String redirectURI = prepareRedirectBasedLogin(samlSessionParams, samlResponse);
                resp.sendRedirect(redirectURI);
                return;
            }
  
            if ("mobile".equals(samlSessionParams.getString("device", ""))) {
                BAAS.Response.onError(resp, 400, "Invalid mobile social login flow");
                return;
            }

            sendPopupBasedLoginResponse(
                resp,
                samlSessionParams,
                samlResponse
            );
    }

    /**
     * Returns null only when no entry exists for this id in the current project; stored text that
     * is not a JSON object makes readObject throw, and that exception is not caught here.
     */
    private JsonObject retrieveSessionParams(String sessionId){
        String sessionParamString = baasAuthCredentialsMap.get(sessionId, project.getProjectId());
        if(sessionParamString == null) return null;
        JsonReader sessionParamsReader = Json.createReader(new StringReader(sessionParamString));
        return sessionParamsReader.readObject();
    }

    /**
     * Each getString call throws if its key is missing, so the stored session must contain device,
     * state, appId and context_uri. The updated session is saved under the session id alone,
     * replacing the old entry.
     */
    private String prepareRedirectBasedLogin(JsonObject sessionParams, String authorizationParam) {
        log.fine("SPA or Android application based flow will execute");

        String device = sessionParams.getString("device");
        String sessionId = sessionParams.getString("state");
        String appId = sessionParams.getString("appId");
        String context_uri = sessionParams.getString("context_uri");
        JsonObject updatedSessionParams = updateJsonObject(sessionParams, "auth_param", authorizationParam);
        baasAuthCredentialsMap.put(sessionId, String.valueOf(updatedSessionParams));
        String redirectURI = device.equals("mobile")
            ? "baasmobile" + appId.toLowerCase() + "://nodata?event=redirectresult&resp="
            : context_uri
            + (context_uri.contains("?") ? "&" : "?");
        redirectURI = redirectURI
            + "code=" + sessionId;

        return redirectURI;
    }

    /**
     * The method name picks the credentials and the protocol, and any name starting with "saml_"
     * takes the SAML assertion path. linkProvider is read with getInt, which throws if it is
     * absent.
     */
    private void sendPopupBasedLoginResponse(
        HttpServletResponse resp,
        JsonObject sessionParams,
        String authorizationParam
    ) throws IOException {
        
        String method  = sessionParams.getString("method");
        String redirectUri  = sessionParams.getString("redirecturi");
        int linkProvider  = sessionParams.getInt("linkProvider");

        BAASSecretHandler clientCredentials;
        try {
            clientCredentials = socialDriver.getCredentials(method);
        } catch (BAASSecretHandlerProvider.GetException e) {
            BAAS.Response.onError(resp, e.getCode(), "Credentials unavailable");
            return;
        }

        // Set Auth Provider
        final HashMap<String, String> stateNonceMap = new HashMap<>();
        stateNonceMap.put("sessionId", sessionParams.getString("state"));
        stateNonceMap.put("nonce", sessionParams.getString("nonce"));
        stateNonceMap.put("samlRequestId", sessionParams.getString("requestId"));
            
        // Only doPost adds audience and destination to the session, so only SAML methods read
        // them.
        if(method.startsWith("saml_")) {
            stateNonceMap.put("audience", sessionParams.getString("audience"));
            stateNonceMap.put("destination", sessionParams.getString("destination"));
        }
            
        final BAASAuthProvider authProvider = method.startsWith("saml_") ?
                new AuthProviderBuilder(
                    method,
                    BAASAuthProvider.Protocol.SAML_ASSERTION,
                    log,
                    httpClients
                )
                .setSAMLResponse(authorizationParam)
                .setRedirectUri(redirectUri)
                .setCredential(clientCredentials)
                .setSessionMap(stateNonceMap)
                .build() :
                new AuthProviderBuilder(
                    method,
                    BAASAuthProvider.Protocol.AUTH_CODE_FLOW,
                    log,
                    httpClients
                )
                .setAuthCode(authorizationParam)
                .setRedirectUri(redirectUri)
                .setCredential(clientCredentials)
                .setSessionMap(stateNonceMap)
                .build();

        // Validate the auth data and issue appropriate id token
        JsonObject jsonObject;
        try {
            JsonObject profile = authProvider.getUserDetails();
            // When linkProvider is 1, the provider's own token is returned as id_token and no user
            // is registered. Any other value registers the profile in the current project, and the
            // driver's result becomes the payload.
            if(linkProvider == 1) {
                jsonObject = Json.createObjectBuilder().add("id_token", authProvider.getToken()).build();
            } else {
                jsonObject = socialDriver.registerUser(project.getProjectId(), profile);
            }
        } catch (AuthProtocolException e) {
            BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
            return;
        } catch (BAASVerifier.Exception e) {
            BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
            return;
        }
        // Reached only on success; every error return above leaves the session entry in place.
        baasAuthCredentialsMap.remove(sessionParams.getString("state"));

        // HTML response
        resp.setContentType("text/html;charset=UTF-8");
        // Both values are embedded as JavaScript string literals inside a script element. The
        // target origin limits postMessage delivery to the origin that started the login.
        final String payload = toScriptStringLiteral(jsonObject.toString());
        final String targetOrigin = toScriptStringLiteral(
            ContextUriOriginVerifier.normalizeOrigin(sessionParams.getString("context_uri"))
        );
        final String popUpScript =
            "window.opener.postMessage(" + payload + ", " + targetOrigin + ");";

        PrintWriter out = resp.getWriter();
        out.println("<html>");
        out.println("<head><title>Response</title></head>");
        out.println("<body>");
        out.println("<script>");
        out.println(popUpScript);
        out.println("</script>");
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Takes alternating key and value arguments; an odd count makes the last key read past the
     * array end. The input object is copied into a builder, so add replaces an existing key. For
     * example, passing "auth_param", "xyz" returns the same session plus auth_param "xyz".
     */
    private JsonObject updateJsonObject(JsonObject sessionParams, String ...keyValuesPair) {
        JsonObjectBuilder builder = Json.createObjectBuilder(sessionParams);
        for(int i = 0; i < keyValuesPair.length; i+=2) {
            String key = keyValuesPair[i];
            String value = keyValuesPair[i+1];
            builder.add(key, value);
        }
        return builder.build();
    }

    /**
     * An absent, empty or whitespace-only code_challenge selects the popup flow.
     */
    private boolean isRedirectBasedFlow(JsonObject sessionParams) {
        return !sessionParams.getString("code_challenge", "").isBlank();
    }

    private static String toScriptStringLiteral(String value) {
        return Json.createValue(value)
            .toString()
            .replace("<", "\\u003C")
            .replace(">", "\\u003E")
            .replace("&", "\\u0026")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

}
