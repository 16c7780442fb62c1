/*
 * Decides whether a principal holds a privilege by checking its roles. It copies the roles and
 * challenges at construction and hands out copies of the challenges.
 */
package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A privilege granted to the principals that hold any of its roles, or to every authenticated
 * principal when it names no roles.
 */
public class PrivilegeConstraintImpl implements AuthorizationConstraint {
    private final String name;
    private final List<String> roles;
    private final AuthenticationChallenge[] challenges;

    public PrivilegeConstraintImpl(String name, Collection<String> roles, AuthenticationChallenge[] challenges) {
        this.name = name;
        // copyOf takes a snapshot, so later changes to the caller's collection do not change the
        // privilege.
        this.roles = List.copyOf(roles);
        this.challenges = challenges.clone();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean authorized(Principal principal) {
        // Null stands for no authenticated principal and is refused even when no roles are named.
        if (principal == null) {
            return false;
        }
        // With roles [Admin, Editor], a RoleBasedPrincipal holding Editor is authorized. A
        // principal that is not a RolesResolver is refused whenever any roles are named.
        return roles.isEmpty() || principal instanceof RolesResolver && roles.stream().anyMatch(((RolesResolver) principal)::isUserInRole);
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        return challenges.clone();
    }

    @Override
    public String toString() {
        return "PrivilegeConstraintImpl [name=" + name + ", roles=" + roles + "]";
    }
}
