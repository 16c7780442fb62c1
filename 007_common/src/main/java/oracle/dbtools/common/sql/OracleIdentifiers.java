/*
 * Quotes a bare name in double quotes once the given policy accepts it, so the result keeps the
 * name's case.
 */
package oracle.dbtools.common.sql;

/**
 * Oracle's quoted identifiers: the name in double quotes, its case kept.
 */
public final class OracleIdentifiers implements SQLIdentifiers {
  private final IdentifierPolicy policy;

  private OracleIdentifiers(IdentifierPolicy policy) {
    this.policy = policy;
  }

  public static OracleIdentifiers of(IdentifierPolicy policy) {
    return new OracleIdentifiers(policy);
  }

  @Override
  public String enquoteUnqualifiedName(String name) {
    // A refused name throws before any text is built. Under strictPolicy, "a b" is refused, while
    // Emp_1 becomes "Emp_1".
    if (!policy.accepts(name)) {
      throw new IllegalArgumentException("Invalid identifier");
    }
    return '"' + name + '"';
  }
}
