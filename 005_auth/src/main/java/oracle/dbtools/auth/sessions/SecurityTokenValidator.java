/*
 * Tests one token against a rule and answers true when the token passes.
 */
package oracle.dbtools.auth.sessions;

public interface SecurityTokenValidator {
    boolean isValid(SecurityToken token);
}
