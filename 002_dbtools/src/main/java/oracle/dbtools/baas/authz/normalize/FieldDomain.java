/*
 * Seals the per-field value constraints to six kinds, which the normalizers tell apart with
 * instanceof.
 */
package oracle.dbtools.baas.authz.normalize;

public sealed interface FieldDomain permits EqualityDomain, RangeDomain, ArrayContainsDomain, RegexDomain, ConjunctionDomain, ExclusionDomain {}
