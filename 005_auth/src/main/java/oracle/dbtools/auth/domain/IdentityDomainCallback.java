/*
 * Lets a callback handler report the identity domain of its credentials. The value starts as none
 * and a null set becomes none, so the getter never returns null.
 */
package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the identity domain of the credentials it holds.
 */
public class IdentityDomainCallback implements Callback {
    private IdentityDomain identityDomain = IdentityDomain.none();

    public IdentityDomain getIdentityDomain() {
        return identityDomain;
    }

    public void setIdentityDomain(IdentityDomain identityDomain) {
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
    }
}
