package oracle.dbtools.common.identifiers;

/**
 * Names the tenant that a request is mapped to.
 */
public interface TenantIdentifier {
}
