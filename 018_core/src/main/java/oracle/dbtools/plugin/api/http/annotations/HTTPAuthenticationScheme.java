/*
 * Only Basic and Bearer are listed; no other scheme can be named.
 */
package oracle.dbtools.plugin.api.http.annotations;

/**
 * An HTTP authentication scheme that a resource accepts.
 */
public enum HTTPAuthenticationScheme {
    BASIC, BEARER
}
