package oracle.dbtools.baas.onprem;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * SMS secret-handler credentials returned by {@link SmsSecretHandlerProvider}:
 * the provider key plus the authToken.
 */
record SmsCredentials(String provider, String secret) implements BAASSecretHandler {
}
