package oracle.dbtools.baas.crypto;

/**
 * The credentials of an outside service, as a {@link BAASSecretHandlerProvider} reads them from the
 * project's key store.
 */
public interface BAASSecretHandler {
}
