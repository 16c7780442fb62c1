/*
 * A single-method interface, so a lambda or method reference that takes the request can supply the
 * constraint.
 */
package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A source of the privilege that protects a request; null when it imposes none.
 */
public interface HasAuthorizationMappings {
    AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
