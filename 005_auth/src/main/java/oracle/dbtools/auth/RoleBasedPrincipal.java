/*
 * Holds an immutable user or client identity with its roles, identity domain and party type, built
 * only through the nested Builder. The constructor copies the builder's state, so a builder can
 * keep changing after build without touching the principal. modify goes the other way, seeding a
 * new builder from an existing principal. The roles answer the isUserInRole checks made by the
 * privilege constraints.
 */
package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.auth.roles.RolesResolver;

/**
 * An authenticated user or client application, with the roles it holds.
 */
public final class RoleBasedPrincipal implements Principal, RolesResolver {
    private final String name;
    private final Set<String> roles;
    private final IdentityDomain identityDomain;
    private final PartyType partyType;

    private RoleBasedPrincipal(Builder builder) {
        this.name = builder.name;
        // A fresh LinkedHashSet keeps insertion order and drops duplicates, so adding A, B, A
        // yields [A, B]. Wrapping it unmodifiable stops callers of roles() from changing it.
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(builder.roles));
        this.identityDomain = builder.identityDomain;
        this.partyType = builder.partyType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The roles, in the order they were added.
     */
    public Set<String> roles() {
        return roles;
    }

    public IdentityDomain identityDomain() {
        return identityDomain;
    }

    public PartyType partyType() {
        return partyType;
    }

    @Override
    public boolean isUserInRole(String role) {
        // An exact, case-sensitive match: holding "admin" does not satisfy a check for "Admin".
        return roles.contains(role);
    }

    public Builder modify() {
        return new Builder(name).add(roles).identityDomain(identityDomain).partyType(partyType);
    }

    @Override
    public String toString() {
        return "RoleBasedPrincipal [name=" + name + ", roles=" + roles + ", identityDomain=" + identityDomain
                + ", partyType=" + partyType + "]";
    }

    public static final class Builder {
        private final String name;
        private final Set<String> roles = new LinkedHashSet<>();
        /**
         * Defaults to no identity domain and an end user, for principals whose builders never set
         * these.
         */
        private IdentityDomain identityDomain = IdentityDomain.none();
        private PartyType partyType = PartyType.END_USER;

        /**
         * Package-private, so code in other packages starts builders through
         * RoleBasedPrincipals.builder or AuthenticationResult.valid.
         */
        Builder(String name) {
            this.name = name;
        }

        public Builder add(String role) {
            roles.add(role);
            return this;
        }

        public Builder add(Iterable<String> roles) {
            roles.forEach(this.roles::add);
            return this;
        }

        public Builder identityDomain(IdentityDomain identityDomain) {
            // Null becomes none, so identityDomain() on a built principal never returns null,
            // which RoleBasedPrincipals.toString relies on when it calls hasIdentityDomain.
            this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
            return this;
        }

        public Builder partyType(PartyType partyType) {
            this.partyType = partyType;
            return this;
        }

        public RoleBasedPrincipal build() {
            return new RoleBasedPrincipal(this);
        }
    }
}
