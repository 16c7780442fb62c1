/*
 * Registry contract that turns a privilege name into its authorization constraint.
 */
package oracle.dbtools.plugin.api.security;

/**
 * The constraints of the privileges that the program knows by name.
 */
public interface PrivilegeConstraints {
    AuthorizationConstraint constraint(String privilege);
}
