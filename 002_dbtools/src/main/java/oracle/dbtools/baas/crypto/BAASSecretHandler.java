package oracle.dbtools.baas.crypto;

/**
 * The credentials that a {@link BAASSecretHandlerProvider} reads from the project's key store,
 * in the form their user needs.
 */
public interface BAASSecretHandler {
}
