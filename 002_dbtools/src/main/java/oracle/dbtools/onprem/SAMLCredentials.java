package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * The stored settings of a SAML identity provider ("saml_" sign-in methods): its entity id, its
 * single sign-on URL and its signing certificate.
 */
public final class SAMLCredentials implements BAASSecretHandler {
    private final String entityID;
    private final String ssoUrl;
    private final String certificate;

    public SAMLCredentials(String entityID, String ssoUrl, String certificate) {
        this.entityID = entityID;
        this.ssoUrl = ssoUrl;
        this.certificate = certificate;
    }

    public String getEntityID() {
        return entityID;
    }

    public String getSSOurl() {
        return ssoUrl;
    }

    public String getCertificate() {
        return certificate;
    }
}
