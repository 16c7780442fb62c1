/*
 * Distinguishes end users from OAuth client applications; RoleBasedPrincipal defaults to END_USER.
 */
package oracle.dbtools.auth.principal;

/**
 * Who a principal is: a person using the program, or an application acting as an OAuth client.
 */
public enum PartyType {
    END_USER,
    CLIENT_APPLICATION
}
