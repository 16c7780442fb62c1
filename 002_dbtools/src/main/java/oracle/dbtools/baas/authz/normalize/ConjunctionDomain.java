/*
 * A FieldDomain built from an ordered list of other FieldDomains.
 */
package oracle.dbtools.baas.authz.normalize;

import java.util.List;

public record ConjunctionDomain(List<FieldDomain> domains) implements FieldDomain {
}
