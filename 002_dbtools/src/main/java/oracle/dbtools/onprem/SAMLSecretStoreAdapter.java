package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * The key-store form of a SAML provider's settings ("entityID", "SSOurl", "certificate"): all
 * of them are public, so none is encrypted.
 */
public class SAMLSecretStoreAdapter extends BAASSecretStoreAdapter {
    private static final String[] CONFIDENTIAL_FIELDS = {};

    public SAMLSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return CONFIDENTIAL_FIELDS;
    }
}
