/*
 * Defines the quoting of unqualified names, and the policy type that decides which names may be
 * quoted.
 */
package oracle.dbtools.common.sql;

/**
 * Quoting of SQL identifiers under a policy of which names are accepted.
 */
public interface SQLIdentifiers {
  /** Quotes a name that is not qualified by a schema; a name the policy refuses is an IllegalArgumentException. */
  String enquoteUnqualifiedName(String name);

  /** Which names may be quoted. */
  interface IdentifierPolicy {
    boolean accepts(String name);

    /** Only plain identifiers: a letter, then letters, digits, _, $ or #, at most 128 characters. */
    static IdentifierPolicy strictPolicy() {
      // The pattern takes one letter and up to 127 more, 128 in all. A null name is refused before
      // matching. \p{Alpha} covers ASCII letters only, so accented letters fail.
      return name -> name != null && name.matches("\\p{Alpha}[\\p{Alnum}_$#]{0,127}");
    }
  }
}
