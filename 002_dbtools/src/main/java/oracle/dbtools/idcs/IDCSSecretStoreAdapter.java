package oracle.dbtools.idcs;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * The stored identity cloud service configuration of a project (the result of
 * {@link IDCSSetup#setupIDCSApps}): its admin client secret is sealed.
 */
public class IDCSSecretStoreAdapter extends BAASSecretStoreAdapter {
    private static final String[] CONFIDENTIAL_FIELDS = { "adminClientSecret" };

    public IDCSSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        return CONFIDENTIAL_FIELDS;
    }
}
