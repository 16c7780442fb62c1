/*
 * The per-protocol half of a provider. BAASAuthProvider passes its stored credentials into
 * getUserDetails, and the implementations here answer getToken only after getUserDetails has
 * succeeded.
 */
package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * One way of proving a sign-in to an identity provider (an authorization code, a token, an
 * assertion): it yields the user's profile under the provider's credentials, and the provider's
 * token.
 */
public interface AuthProtocol {
    String getToken();

    JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException;
}
