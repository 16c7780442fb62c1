package oracle.dbtools.baas.authz.normalize;

import java.util.Map;

/** One domain per field. */
public record NormalizedRule(Map<String, FieldDomain> byField) {
}
