/*
 * Tells the inherited key-store handling that, of the stored client fields, only "cs" is
 * confidential.
 */
package oracle.dbtools.onprem;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * The key-store form of an OAuth or OIDC provider's client ("ci", "cs", "discoveryUrl"): the
 * client secret is the confidential field.
 */
public class OnPremSecretStoreAdapter extends BAASSecretStoreAdapter {
    /**
     * One array shared by all instances and returned as is, without a copy.
     */
    private static final String[] CONFIDENTIAL_FIELDS = {"cs"};

    public OnPremSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return CONFIDENTIAL_FIELDS;
    }
}
