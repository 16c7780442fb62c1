/*
 * A closed choice between Scalar and Path, so instanceof checks over tokens need only these two
 * cases.
 */
package oracle.dbtools.baas.authz.parser;

import java.util.List;

/** A rule's type or field token: a plain value, or a path of segments. */
public sealed interface RuleToken permits RuleToken.Scalar, RuleToken.Path {

	record Scalar(String value) implements RuleToken {
	}

	record Path(List<String> segments) implements RuleToken {
	}
}
