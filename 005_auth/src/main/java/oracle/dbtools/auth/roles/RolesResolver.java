/*
 * Lets a principal answer whether it holds a named role.
 */
package oracle.dbtools.auth.roles;

/**
 * A principal that knows its roles.
 */
public interface RolesResolver {
    boolean isUserInRole(String role);
}
