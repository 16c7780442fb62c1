/*
 * Carries the outcome of one authentication attempt as a status plus, depending on that status, a
 * principal or a set of challenges. The factories fix the pairing: unknown is one shared instance,
 * invalid carries challenges and no principal, and valid carries a principal and no challenges.
 * The nested Builder wraps a RoleBasedPrincipal builder, so a valid result can be assembled role
 * by role or started from an existing result through modify. Iterating yields the user principal
 * followed by one principal per role.
 */
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The outcome of an authentication attempt. A valid result is its principals: the authenticated
 * user first, then one principal for each of its roles.
 */
public final class AuthenticationResult implements Iterable<Principal> {
    public enum Status {
        /** the credentials were verified */
        VALID,
        /** the credentials were recognised but rejected */
        INVALID,
        /** the credentials were not for this authenticator, or there were none */
        UNKNOWN
    }

    /**
     * Shared because an unknown result holds nothing specific; the empty varargs gives it an empty
     * challenge array.
     */
    private static final AuthenticationResult UNKNOWN = new AuthenticationResult(Status.UNKNOWN, null);

    private final Status status;
    private final RoleBasedPrincipal principal;
    private final AuthenticationChallenge[] challenges;

    /**
     * Every factory passes challenges through varargs, even when there are none, so the array is
     * never null and challenges() can clone it.
     */
    private AuthenticationResult(Status status, RoleBasedPrincipal principal, AuthenticationChallenge... challenges) {
        this.status = status;
        this.principal = principal;
        this.challenges = challenges;
    }

    public static AuthenticationResult unknown() {
        return UNKNOWN;
    }

    /**
     * A rejection, with the challenges that tell the client how to retry.
     */
    public static AuthenticationResult invalid(AuthenticationChallenge... challenges) {
        return new AuthenticationResult(Status.INVALID, null, challenges);
    }

    public static AuthenticationResult valid(RoleBasedPrincipal principal) {
        return new AuthenticationResult(Status.VALID, principal);
    }

    /**
     * Starts a valid result for the named user.
     */
    public static Builder valid(String user) {
        return new Builder(new RoleBasedPrincipal.Builder(user));
    }

    public Status status() {
        return status;
    }

    public boolean isValid() {
        return status == Status.VALID;
    }

    /**
     * The authenticated principal; null unless valid.
     */
    public RoleBasedPrincipal principal() {
        return principal;
    }

    /**
     * Returns a copy so callers cannot alter the challenges held by a result; the copy is empty
     * for valid and unknown results.
     */
    public AuthenticationChallenge[] challenges() {
        return challenges.clone();
    }

    /**
     * A builder of a valid result, starting from this one's principal.
     */
    public Builder modify() {
        // Copies the principal's name, roles, identity domain and party type into a new builder,
        // leaving this result unchanged.
        return new Builder(principal.modify());
    }

    @Override
    public Iterator<Principal> iterator() {
        // Builds a fresh list on each call. For user alice with roles Admin and User it holds
        // alice's principal, then principals named Admin and User; with no principal it is empty.
        List<Principal> principals = new ArrayList<>();
        if (principal != null) {
            principals.add(principal);
            for (String role : principal.roles()) {
                // Each role becomes a principal whose getName returns the role name.
                principals.add(() -> role);
            }
        }
        return principals.iterator();
    }

    @Override
    public String toString() {
        return "AuthenticationResult [status=" + status + ", principal=" + principal + "]";
    }

    public static final class Builder {
        private final RoleBasedPrincipal.Builder principal;

        private Builder(RoleBasedPrincipal.Builder principal) {
            this.principal = principal;
        }

        public Builder add(String role) {
            principal.add(role);
            return this;
        }

        public Builder partyType(PartyType partyType) {
            principal.partyType(partyType);
            return this;
        }

        public Builder identityDomain(IdentityDomain identityDomain) {
            principal.identityDomain(identityDomain);
            return this;
        }

        /**
         * Ends in valid(RoleBasedPrincipal), so a built result is always VALID.
         */
        public AuthenticationResult build() {
            return valid(principal.build());
        }
    }
}
