/*
 * Carries an OAuth2 error code, an HTTP status and a translatable description, and turns them into
 * a client-facing response in one of two ways. The static factories pair each Error constant with
 * a status (400 by default, or 401, 403, 500 or 503) and a message. service writes a JSON body
 * with error, error_description and, when the request has one, state, and adds a WWW-Authenticate
 * Bearer header when fromBearer is set. redirect instead builds an exception that points at a
 * redirect URI carrying the same fields as encoded parameters. Both service and redirect overwrite
 * the shared state field before they use it.
 */
package oracle.dbtools.oauth;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.auth.TokenEndpointDiagnostics;
import oracle.dbtools.http.errors.FoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.json.JSONFormatter;
import oracle.dbtools.json.JSONOptions;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Custom exception to represent OAuth2 errors.
 */
public class OAuthException extends ServletResponseException {

   

	/**
	 * Null when the instance comes from the Throwable-only constructor (serverError);
	 * buildJsonError then leaves error_description out of the body.
	 */
	private Translatable					description;

    /**
     * The lower-cased enum name is the value sent to the client, e.g. INVALID_GRANT is sent as
     * invalid_grant.
     */
    private final Error                   error;

    /**
     * setState's value does not last: service replaces it with the request's state parameter and
     * redirect replaces it with its argument, so the last of these calls wins.
     */
    private String                        state;

  	/**
  	 * Only the public four-argument constructor sets this; it is false otherwise, and when it is
  	 * true service adds the WWW-Authenticate header.
  	 */
  	private boolean fromBearer;

    public static final String AUTHENTICATE_HEADER = "WWW-Authenticate";

	private static final int HTTP_DEFAULT_ERROR_CODE = 400;

   
	/**
	 * Uses the inherited SERVER_ERROR category and leaves description unset; serverError is the
	 * only caller.
	 */
	private OAuthException(int statusCode, Error error, Throwable t) {
        super(statusCode, SERVER_ERROR, t);
        this.error = error;
    }
	private OAuthException(int statusCode, Error error, TranslatableMessage desc, Throwable t) {
        super(statusCode, USER_ERROR, t);
        this.error = error;
        this.description = desc;
    }
    /**
     * Delegates with fromBearer false, so errors built through it never get the authenticate
     * header.
     */
    private OAuthException(int statusCode, Error error,TranslatableMessage desc) {
    	this(statusCode,error, desc,false);
    }
    public OAuthException(int statusCode, Error error,TranslatableMessage desc,boolean fromBearer) {
        super(statusCode, USER_ERROR);
        this.error = error;
        this.description = desc;
        this.fromBearer = fromBearer;
    }

    public Translatable description() {
        return description;
    }

    /**
     * Replaces the message and returns this so it can be chained onto a factory call.
     */
    public OAuthException description(Translatable description) {
        this.description = description;
        return this;
    }

    public Error error() {
        return error;
    }

    public String state() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("OAuthException [error=");
        builder.append(error);
        builder.append(", description=");
        builder.append(description);
        builder.append(", cause=");
        builder.append(super.getCause());
        builder.append("]");
        return builder.toString();
    }

    
    public static OAuthException accessDenied() {
    	 return new OAuthException(401,
                Error.ACCESS_DENIED,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.0","Access Denied"));
    }

    public static OAuthException serverError(Throwable t) {
        return new OAuthException(500,
                Error.SERVER_ERROR,t);
    }

    public static OAuthException serviceUnavailable() {
        return new OAuthException(503,
                Error.SERVICE_UNAVAILABLE,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.10","Service Unavailable"));
    }


    /**
     * args is substituted for {0}, so the client sees which parameter values were rejected.
     */
    public static OAuthException invalidRequest(Throwable t, String args) {
        return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.8","One of the following request parameter values is incorrect: {0}",args),t);
    }
    public static OAuthException invalidRequest(String args) {
        return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.8","One of the following request parameter values is incorrect: {0}",args));

    }
    
    public static OAuthException implicitGrantDisabled() {
        return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_REQUEST,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.12","OAuth implicit grant is disabled; response_type=token is not allowed."));

    }


    public static OAuthException invalidClient() {
        return invalidClient(false);
    }
    /**
     * Builds a 401 INVALID_CLIENT error with fromBearer set to true, so service also writes the
     * Bearer challenge header.
     */
    public static OAuthException invalidClient(boolean fromBearer) {
    	return new OAuthException(401, Error.INVALID_CLIENT,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.2","Invalid client"),true);

    }

    public static OAuthException invalidGrant() {
        TranslatableMessage msg = new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.3","Grant type, or refresh token invalid, expired or revoked.");
        return invalidGrant(msg);
    }
    
    /**
     * Lets a caller give a more specific grant failure message while keeping status 400 and
     * INVALID_GRANT.
     */
    public static OAuthException invalidGrant(TranslatableMessage msg) {
    	return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.INVALID_GRANT,msg);
    }

    public static OAuthException unauthorizedClient() {
        return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.UNAUTHORIZED_CLIENT,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.4","Unauthorized client."));
    }
    
    public static OAuthException unsupportedGrantType(Throwable t) {
        return new OAuthException(HTTP_DEFAULT_ERROR_CODE, Error.UNSUPPORTED_GRANT_TYPE,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.5","Unsupported grant type."));
    }
    
    public static OAuthException invalidScope() {
         return new OAuthException(HTTP_DEFAULT_ERROR_CODE,Error.INVALID_SCOPE,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.7","Not authorized to access the requested scope or scopes"));
    }

    /**
     * Same INVALID_TOKEN code and 401 as invalidToken, but fromBearer stays false, so no
     * authenticate header is written.
     */
    public static OAuthException invalidRefreshToken() {
        return new OAuthException(401, Error.INVALID_TOKEN,new TranslatableMessage(OAuthTemplateMessages.class,"OAuthError.9","The supplied refresh token is invalidated"));
   }

    public static OAuthException invalidToken(Throwable t) {
        // Its message comes from the AuthMessages bundle, not OAuthTemplateMessages like most
        // factories here.
        return new OAuthException(401,Error.INVALID_TOKEN,new TranslatableMessage(AuthMessages.class,"BearerTokens.0","Invalid Bearer Token."));
    }
    
    public static OAuthException insufficientScope(Throwable t) {
        return new OAuthException(403,Error.INSUFFICIENT_SCOPE,new TranslatableMessage(AuthMessages.class,"BearerTokens.3","The provided token has not enough privileges."));
   }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException,
            IOException {
    	// The casts assume an HTTP request and response; any other servlet type fails here with
    	// ClassCastException.
    	HttpServletRequest req = (HttpServletRequest) request;
    	HttpServletResponse resp = (HttpServletResponse) response;
        TokenEndpointDiagnostics.oauthError(req, error.name());
    	// state is read from the request at response time, so it echoes whatever state the client
    	// sent.
    	state = req.getParameter("state");

        // The header is set before the body is written, because writing to the response can commit
        // it, and after that no header can be added.
        if (fromBearer) {
        	setAuthenticateHeader(request,resp);
        }

        String json = null;
        // An empty state is treated like a missing one, so the body never carries "state":"".
        if(state != null && !"".equals(state)) {
            json = buildJsonError("error", error.toString().toLowerCase(), "error_description", description, "state", state);
        }else{
            json = buildJsonError("error", error.toString().toLowerCase(), "error_description", description);
        }
        resp.setContentType("application/json");
        resp.getWriter().append(json);
            
        // The body has already been written before the inherited handling runs; true is returned
        // whatever that handling does.
        super.service(request, response);

        return true;
    }

	private void setAuthenticateHeader(ServletRequest request, ServletResponse resp) {
	    StringBuilder s = new StringBuilder("");
		s.append("Bearer error=\"");
	    s.append(error.toString().toLowerCase());
	    s.append("\",error_description=\""); 
	    s.append(description.toString()); 
	    s.append("\"");
		HttpServletResponse response = (HttpServletResponse) resp;
		response.setHeader(AUTHENTICATE_HEADER,s.toString());
	}

    /**
     * The arguments must be an even count with String names at even indexes; an odd count throws
     * ArrayIndexOutOfBoundsException. For example
     * ("error","invalid_grant","error_description",null) renders only the error member.
     */
    private String buildJsonError(Object... parameters) {
        // parameters are alternating name/value pairs; null values are skipped
        final JSONBuilder json = JSONBuilder.o(JSONOptions.DEFAULT_JSON_OPTIONS);
        for(int i = 0; i < parameters.length; i++) {
            String name = (String)parameters[i];
            // The pre-increment consumes the value slot, so the loop's own i++ lands on the next
            // name.
            Object value = parameters[++i];
            if(value != null) {
                json.p(name, value);
            }
        }
        StringWriter text = new StringWriter();
        JSONBuilder.render(new JSONFormatter(text), json.options(), json.build());
        return text.toString();
    }

    /**
     * This is the redirect-based alternative to service, and it leaves the response itself
     * untouched.
     */
    public ServletResponseException redirect(boolean useFragment, String redirectUri, String state) {
    	 // With no redirect URI there is nowhere to send the client, so this returns a
    	 // REDIRECT-category exception with a Reason built from the error and description. The
    	 // state field is left unchanged in that case.
    	 if(NullOrEmpty.nullOrEmpty(redirectUri)) {
    		 return new ServletResponseException(statusCode(), ServletResponseException.REDIRECT, this, Reason.reason(error.toString().toLowerCase(), description));
    	 }
        // A null state argument clears the field, and no state parameter is sent.
        this.state= state;
        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(Pair.pair("error", error.toString().toLowerCase()));
        if (description != null) {
	        parameters.add(Pair.pair("error_description", description.toString()));
        }

        if (this.state != null) {
	        parameters.add(Pair.pair("state", this.state));
        }

        final String encodedParameters = Forms.encode(parameters.iterator());

        final StringBuilder uri = new StringBuilder();
        uri.append(redirectUri);

        // The fragment form puts the parameters after '#' instead of '?'.
        String delimiter = "?";
        if(useFragment) {
            delimiter = "#";
        }

        // For example, with useFragment false, "cb?x=1" becomes "cb?x=1&error=..." and "cb"
        // becomes "cb?error=...". If useFragment is true and the URI has a '?' but no '#', a '#'
        // is appended.
        if(uri.indexOf(delimiter) == -1) {
            uri.append(delimiter);
        }else {
            uri.append('&');
        }
        uri.append(encodedParameters);

        return new FoundException(uri.toString(), this);
    }

    public enum Error {

        ACCESS_DENIED,
        INVALID_TOKEN,
        INVALID_CLIENT,
        INVALID_GRANT,
        INVALID_REQUEST,
        INVALID_SCOPE,
        SERVER_ERROR,
        TEMPORARILY_UNAVAILABLE,
        UNAUTHORIZED_CLIENT,
        UNSUPPORTED_GRANT_TYPE,
        UNSUPPORTED_REPONSE_TYPE,
        INSUFFICIENT_SCOPE,
        SERVICE_UNAVAILABLE;
    }

	private static final long serialVersionUID = 806696797513975678L;

}
