/*
 * Describes one argument of a callable: its name, position, direction, whether it has a default,
 * and its type. The name is offered raw, normalized and quoted.
 */
package oracle.dbtools.baas.sqlexec.utils;

final class RpcArgumentMetadata {
  private final String name;
  private final int position;
  private final String inOut;
  private final boolean defaulted;
  private final RpcTypeDescriptor type;

  RpcArgumentMetadata(String name, int position, String inOut, boolean defaulted, RpcTypeDescriptor type) {
    this.name = name;
    this.position = position;
    this.inOut = inOut;
    this.defaulted = defaulted;
    this.type = type;
  }

  String name() {
    return name;
  }

  String normalizedName() {
    return Identifier.normalize(name);
  }

  String quotedName() {
    return Identifier.quote(name);
  }

  int position() {
    return position;
  }

  /**
   * Only an exact IN, in any case, counts as input. IN OUT, OUT and null all give false.
   */
  boolean input() {
    return "IN".equalsIgnoreCase(inOut);
  }

  boolean defaulted() {
    return defaulted;
  }

  RpcTypeDescriptor type() {
    return type;
  }
}
