/*
 * Tells the inherited key-store handling which field of the "oci" credential is confidential: only
 * private_key.
 */
package oracle.dbtools.oci;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * The key-store form of the object store's API key: its private key is the confidential field.
 */
public class OCISecretStoreAdapter extends BAASSecretStoreAdapter {
    public OCISecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }

    @Override
    protected String[] returnConfidentialFields() {
        // A new array is built on each call, so changing the returned array never affects a later
        // call.
        return new String[] {"private_key"};
    }
}
