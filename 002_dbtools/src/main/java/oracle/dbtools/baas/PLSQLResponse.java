/*
 * An immutable pair of the status code and the JSON body that a database procedure returned, with
 * a check for a usable body.
 */
package oracle.dbtools.baas;

import jakarta.json.JsonObject;

/**
 * The status and JSON response of a database-side BAAS procedure.
 */
public class PLSQLResponse {
    private final int statusCode;
    private final JsonObject response;

    public PLSQLResponse(int statusCode, JsonObject response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Whether the procedure answered with a non-empty object.
     */
    public boolean responseExists() {
        // Both null and {} count as no response.
        return response != null && !response.isEmpty();
    }

    public JsonObject getResponse() {
        return response;
    }
}
