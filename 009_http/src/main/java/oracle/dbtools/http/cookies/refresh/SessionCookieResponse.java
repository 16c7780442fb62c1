/*
 * Writes a session cookie's decoded values to the response as a JSON object. The values must hold
 * CREATED as epoch milliseconds and DURATION as whole seconds, both as decimal digit strings. The
 * CSRF value is copied through unchanged.
 */
package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;
import java.time.Instant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.sessions.crypto.CryptoSessions;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Describes a session cookie as JSON: when its session was created, how many seconds it lasts,
 * how many of them are left, and the session's CSRF token.
 */
class SessionCookieResponse {
    private final JSONStreams json;
    private final MultiAssociativeArray<String, String> values;
    private final HttpServletResponse response;

    SessionCookieResponse(JSONStreams json, MultiAssociativeArray<String, String> values, HttpServletRequest request,
            HttpServletResponse response) {
        this.json = json;
        this.values = values;
        this.response = response;
    }

    void write() throws IOException {
        long created = Long.parseLong(values.get(CryptoSessions.CREATED));
        long duration = Long.parseLong(values.get(CryptoSessions.DURATION));
        // Seconds left, rounded down and never below zero. For example, created 1,000,000 ms,
        // duration 60 s and now 1,030,500 ms leave 29,500 ms, which gives 29. After expiry the
        // result stays 0.
        long left = Math.max(0, (created + duration * 1000L - System.currentTimeMillis()) / 1000L);
        // The content type is set before the writer is obtained and before anything is written.
        response.setContentType("application/json");
        JSONWriter out = json.jsonWriter(response.getWriter());
        out.startObject();
        out.property("created", Instant.ofEpochMilli(created).toString());
        out.property("duration", Long.toString(duration));
        out.property("expires_in", Long.toString(left));
        out.property("csrf_token", values.get(CryptoSessions.CSRF));
        out.endObject();
        out.flush();
    }
}
