/*
 * Lets a principal answer whether it was granted a named scope.
 */
package oracle.dbtools.auth.scopes;

/**
 * A principal that knows the OAuth scopes granted to it.
 */
public interface ScopeResolver {
    boolean doesUserHaveScope(String scope);
}
