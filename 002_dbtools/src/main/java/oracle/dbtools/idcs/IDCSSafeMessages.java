/*
 * Holds fixed client-facing error strings for identity-service operations, plus three builders
 * that make a failure line from an operation label and numeric codes. All three builders start
 * with the same "IDCS operation failed. operation=" prefix and differ only in the fields after it.
 * Callers pass just a label and integers, so the built text carries nothing beyond those values.
 */
package oracle.dbtools.idcs;

/**
 * Safe client-visible error text for configured IDCS operations.
 *
 * <p>The messages must not include raw upstream response bodies, request bodies, tenant URLs,
 * passwords, tokens, identity IDs, or other identity-provider metadata.
 */
public final class IDCSSafeMessages {

    public static final String IDCS_CONFIGURATION_NOT_FOUND = "IDCS configuration not found";
    public static final String IDCS_SERVICE_UNAVAILABLE = "IDCS service unavailable";
    public static final String IDCS_AUTH_TOKEN_UNAVAILABLE = "IDCS authentication token unavailable";
    public static final String IDCS_REQUEST_FAILED = "IDCS request failed";
    public static final String INVALID_IDCS_JSON_RESPONSE = "Invalid JSON response from IDCS";

    /**
     * Joins the label and both codes in a fixed order, so ("login", 401, 7) yields "IDCS operation
     * failed. operation=login, status=401, errorCode=7". A null label is rendered as the text
     * "null" by string concatenation.
     */
    public static String operationFailed(String operation, int statusCode, int errorCode) {
        return "IDCS operation failed. operation=" + operation
                + ", status=" + statusCode + ", errorCode=" + errorCode;
    }
    /**
     * Same text as the three-argument form without the errorCode part, so ("login", 500) ends in
     * ", status=500".
     */
    public static String operationFailed(String operation, int statusCode) {
            return "IDCS operation failed. operation=" + operation
                    + ", status=" + statusCode;
        }
    /**
     * Used when there is no status to report; the result ends right after the label.
     */
    public static String operationError(String operation) {
        return "IDCS operation failed. operation=" + operation;
    }

    /**
     * Differs from INVALID_IDCS_TOKEN only in the case of "token", so a caller matching message
     * text must pick the exact constant.
     */
    public static final String INVALID_TOKEN = "Invalid token";
    public static final String ERROR_VALIDATING_TOKEN = "Error validating token";
    public static final String IDCS_TOKEN_RESPONSE_MISSING_ACCESS_TOKEN = "IDCS token response missing access_token";
    public static final String FAILED_TO_GENERATE_BAAS_TOKEN = "Failed to generate BAAS token";
    /**
     * The text is a generic server-error line, not the word "unexpected", so nothing about the
     * failure's cause reaches the client.
     */
    public static final String UNEXPECTED_ERROR = "Internal server error.";
    public static final String INVALID_DOMAIN_URL_FROM_IDCS = "Invalid Domain URL from IDCS";
    public static final String INVALID_REQUEST_BODY = "Invalid Request Body";
    public static final String UNABLE_TO_SETUP_IDCS = "Unable to setup IDCS";

    public static final String UNABLE_TO_UPDATE_PROFILE = "Unable to update profile";
    public static final String UNABLE_TO_RETRIEVE_PROFILE = "Unable to retrieve profile";

    public static final String INVALID_STATE = "Invalid state or sessionId received.";
    public static final String INVALID_IDCS_TOKEN = "Invalid Token";

    public static final String UNABLE_TO_CHANGE_PASSWORD = "Unable to change password";
    public static final String UNABLE_TO_RESET_PASSWORD = "Unable to reset password";
    public static final String UNABLE_TO_GET_PASSWORD_POLICY = "Unable to get password policy";
    public static final String UNABLE_TO_UPDATE_PASSWORD_POLICY = "Unable to update password policy";
    public static final String FAILED_TO_RETRIEVE_IDCS_ADMIN_CREDENTIALS = "Failed to retrieve IDCS Admin Credentials";
    public static final String UNABLE_TO_RESET_IDCS_USER_PASSWORD = "Unable to reset IDCS user password";
    public static final String FAILED_TO_REVOKE_REFRESH_TOKEN = "Failed to revoke refresh token";
    public static final String INVALID_REFRESH_TOKEN = "Invalid refresh token";
    public static final String UNABLE_TO_VERIFY_CODE = "Unable to verify code";
    public static final String MFA_VERIFICATION_LIMIT_EXCEEDED = "MFA verification attempt limit exceeded";
    public static final String MISSING_OR_INVALID_PARAMETERS = "Missing or invalid parameters";
    public static final String SMS_REQUEST_LIMIT_EXCEEDED = "SMS request limit exceeded";
    public static final String INVALID_USERNAME_OR_PASSWORD = "Invalid username or password";

    /**
     * Only holds constants and static builders, so it is never instantiated.
     */
    private IDCSSafeMessages() {}
}
