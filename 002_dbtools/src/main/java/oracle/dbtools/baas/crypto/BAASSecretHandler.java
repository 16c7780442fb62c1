package oracle.dbtools.baas.crypto;

/**
 * The credentials or signer that a {@link BAASSecretHandlerProvider} builds from a project's
 * stored secret.
 */
public interface BAASSecretHandler {
}
