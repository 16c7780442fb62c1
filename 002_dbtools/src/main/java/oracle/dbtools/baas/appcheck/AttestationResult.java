/*
 * An immutable outcome that can be built only through allow and deny, which keeps the fields
 * consistent: an allow has no message, and a deny always has score 0.0 plus its message.
 */
package oracle.dbtools.baas.appcheck;

/**
 * What an attestation verifier decided: allow or deny, the provider's score (1.0 for providers
 * without one) and, when denied, the message for the client.
 */
public final class AttestationResult {
    private final boolean allow;
    private final double score;
    /**
     * Null for every allowed result.
     */
    private final String errorMessage;

    private AttestationResult(boolean allow, double score, String errorMessage) {
        this.allow = allow;
        this.score = score;
        this.errorMessage = errorMessage;
    }

    /**
     * The score is stored as given; each provider applies its threshold before choosing allow.
     */
    public static AttestationResult allow(double score) {
        return new AttestationResult(true, score, null);
    }

    public static AttestationResult deny(String errorMessage) {
        return new AttestationResult(false, 0.0, errorMessage);
    }

    public boolean isAllow() {
        return allow;
    }

    public double getScore() {
        return score;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
