/*
 * Enum names map to header text through header().
 */
package oracle.dbtools.plugin.api.http.annotations;

/**
 * The {@code X-Frame-Options} of an answer: {@code DENY} or {@code SAMEORIGIN}.
 */
public enum FramePolicy {
    DENY, SAME_ORIGIN;

    public String header() {
        // SAME_ORIGIN becomes SAMEORIGIN; DENY is unchanged.
        return name().replace("_", "");
    }
}
