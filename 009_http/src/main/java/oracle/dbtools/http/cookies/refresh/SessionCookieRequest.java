/*
 * Parses and checks the JSON body of a session cookie extension request inside the constructor, so
 * an instance exists only for an acceptable body. The CSRF token is checked first, so a wrong
 * token gives 403 even when the duration is also malformed. Only after that is the duration read
 * and tried against SecurityTokens.
 */
package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthMessages;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The body of a request to extend a session cookie: a JSON object with the session's
 * {@code csrf_token}, as the cookie's description gave it, and the cookie's new {@code duration}
 * in seconds. A body whose token is not the session's is forbidden; a malformed body, or a
 * duration that makes no token of a whole second, is a bad request.
 */
class SessionCookieRequest {
    private final TimeDuration duration;

    SessionCookieRequest(Log log, HttpServletRequest request, JSONObjects json, SecurityTokens tokens, String csrfToken)
            throws IOException {
        Map<String, Object> body;
        try {
            // Malformed JSON is logged at fine level and answered with 400 as the client's error.
            body = json.object(request.getReader());
        } catch (IllegalArgumentException e) {
            log.fine(e);
            throw badRequest();
        }
        // A null expected token rejects every body, so a session without a CSRF token can never be
        // extended.
        if (csrfToken == null || !csrfToken.equals(body.get("csrf_token"))) {
            log.warning("Unable to extend the session cookie as the request does not carry the session's CSRF token");
            throw new ForbiddenException();
        }
        Object seconds = body.get("duration");
        // JSON numbers arrive as BigDecimal and are truncated to whole seconds, so 90.7 becomes 90
        // seconds. A string such as "90", or a missing duration, leaves null and leads to a bad
        // request.
        duration = seconds instanceof BigDecimal ? new TimeDuration(((BigDecimal) seconds).longValue(), TimeUnit.SECONDS) : null;
        // The check applies to what SecurityTokens derives from the duration, not to the raw
        // number: the resulting first-party token's duration must be at least 1.
        if (duration == null || tokens.tokens(duration).firstPartyToken().duration() < 1) {
            throw badRequest();
        }
    }

    private static BadRequestException badRequest() {
        return new BadRequestException(Reason.reason("body", new TranslatableMessage(AuthMessages.class, "SessionCookieRequest.0",
                "The body must be a JSON object with the session's csrf_token and a duration of at least one second.")));
    }

    TimeDuration getDuration() {
        return duration;
    }
}
