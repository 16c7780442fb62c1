/*
 * Describes one attribute of a composite type: its name in raw, normalized and quoted form, plus
 * its type descriptor.
 */
package oracle.dbtools.baas.sqlexec.utils;

final class RpcAttributeMetadata {
  private final String name;
  private final RpcTypeDescriptor type;

  RpcAttributeMetadata(String name, RpcTypeDescriptor type) {
    this.name = name;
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

  RpcTypeDescriptor type() {
    return type;
  }
}
