/*
 * Has no members, and its private constructor keeps it from being instantiated.
 */
package oracle.dbtools.rest;

/**
 * Names the REST services' message bundle, {@code oracle/dbtools/rest/RestServicesMessages.properties}.
 */
public final class RestServicesMessages {
    private RestServicesMessages() {
    }
}
