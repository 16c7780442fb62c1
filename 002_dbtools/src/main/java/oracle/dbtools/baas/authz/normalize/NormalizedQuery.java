package oracle.dbtools.baas.authz.normalize;

import java.util.Map;

/** One domain per field. */
public record NormalizedQuery(Map<String, FieldDomain> byField) {
}
