/*
 * Describes a callable function: owning schema, optional package, name, overload, return type and
 * arguments. quotedName() builds the reference used to call it.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.List;

final class RpcFunctionMetadata {
  private final String schema;
  private final String packageName;
  private final String functionName;
  private final String overload;
  private final RpcTypeDescriptor returnType;
  private final List<RpcArgumentMetadata> arguments;

  RpcFunctionMetadata(
      String schema,
      String packageName,
      String functionName,
      String overload,
      RpcTypeDescriptor returnType,
      List<RpcArgumentMetadata> arguments) {
    this.schema = schema;
    this.packageName = packageName;
    this.functionName = functionName;
    this.overload = overload;
    this.returnType = returnType;
    // List.copyOf makes the list unmodifiable and independent of the caller's list, and it throws
    // on a null list or null elements.
    this.arguments = List.copyOf(arguments);
  }

  String overload() {
    return overload;
  }

  RpcTypeDescriptor returnType() {
    return returnType;
  }

  List<RpcArgumentMetadata> arguments() {
    return arguments;
  }

  /**
   * With a non-blank package, this gives the schema-qualified package, a dot and the quoted
   * function name. A null or blank package gives just the schema-qualified function name.
   */
  String quotedName() {
    if (packageName != null && !packageName.isBlank()) {
      return Identifier.qualify(schema, packageName) + "." + Identifier.quote(functionName);
    }
    return Identifier.qualify(schema, functionName);
  }
}
