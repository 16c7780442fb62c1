/*
 * Represents an identity domain as an immutable pair of domain and service with value equality. A
 * shared none instance, with a null domain, stands for the absence of a domain. identityDomain
 * maps a null or empty name to none, so any instance with a domain has a non-empty one. The
 * package-private no-arg constructor also yields a domain-less instance, for the container.
 */
package oracle.dbtools.auth.domain;

import java.util.Objects;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The identity domain that a principal belongs to: a domain name and the identity service that
 * holds it. The instance that the container provides is the request's, which is none unless a
 * scope sets one.
 */
@Provides
public final class IdentityDomain {
    private static final IdentityDomain NONE = new IdentityDomain(null, null);

    private final String domain;
    private final String service;

    IdentityDomain() {
        this(null, null);
    }

    private IdentityDomain(String domain, String service) {
        this.domain = domain;
        this.service = service;
    }

    /**
     * The identity domain of the given name and service; none when the name is null or empty.
     */
    public static IdentityDomain identityDomain(String domain, String service) {
        // The service may still be null when a domain is given; toString then shows it as
        // domain@null.
        return NullOrEmpty.nullOrEmpty(domain) ? NONE : new IdentityDomain(domain, service);
    }

    public static IdentityDomain none() {
        return NONE;
    }

    public boolean hasIdentityDomain() {
        return domain != null;
    }

    public String domain() {
        return domain;
    }

    public String service() {
        return service;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IdentityDomain && Objects.equals(domain, ((IdentityDomain) obj).domain)
                && Objects.equals(service, ((IdentityDomain) obj).service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, service);
    }

    @Override
    public String toString() {
        // A domain "sales" with service "svc" prints as sales@svc.
        return hasIdentityDomain() ? domain + "@" + service : "none";
    }
}
