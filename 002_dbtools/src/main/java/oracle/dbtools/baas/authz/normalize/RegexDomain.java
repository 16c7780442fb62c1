/*
 * A FieldDomain holding one compiled Pattern, named anchoredRe.
 */
package oracle.dbtools.baas.authz.normalize;

import java.util.regex.Pattern;

public record RegexDomain(Pattern anchoredRe) implements FieldDomain {
}
