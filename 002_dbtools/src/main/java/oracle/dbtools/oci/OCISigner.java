/*
 * A stored credential that can sign requests. sign works on the request builder it is given, and
 * it passes the JDK's signature and digest failures to the caller.
 */
package oracle.dbtools.oci;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * Signs object-store requests with the credentials of the project's object store.
 */
public interface OCISigner extends BAASSecretHandler {
    void sign(OCIRequestBuilder request) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException;
}
