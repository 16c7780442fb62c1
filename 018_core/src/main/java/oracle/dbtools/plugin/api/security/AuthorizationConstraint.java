package oracle.dbtools.plugin.api.security;

/**
 * A constraint that a request must meet to be served.
 */
public interface AuthorizationConstraint {
}
