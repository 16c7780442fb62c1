/*
 * Describes the type of a value in a database call as one of three kinds: a scalar named by a
 * data-type string, an object type with named attributes, or a collection whose elements have
 * their own descriptor, so nested types form a tree. Callers build instances only through the
 * three factory methods and then ask classification questions. Every data-type check works on an
 * upper-cased copy of the stored string, so its casing does not matter. Attribute lookup compares
 * normalized names, and the attribute list is copied on construction and again on each read.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RpcTypeDescriptor {

   private final Kind kind;
   private final String dataType;
   private final String typeName;
   private final RpcTypeDescriptor elementType;
   private final List<RpcAttributeMetadata> attributes;

   static RpcTypeDescriptor scalar(final String dataType) {
      return new RpcTypeDescriptor(Kind.SCALAR, dataType, null, null, List.of());
   }

   static RpcTypeDescriptor object(final String typeName, final List<RpcAttributeMetadata> attributes) {
      // Object descriptors carry the fixed data type "OBJECT", and collections carry "COLLECTION".
      // Neither matches any check below, so both are non-numeric, non-temporal and non-binary, and
      // jdbcType returns VARCHAR for them.
      return new RpcTypeDescriptor(Kind.OBJECT, "OBJECT", typeName, null, attributes);
   }

   static RpcTypeDescriptor collection(final String typeName, final RpcTypeDescriptor elementType) {
      return new RpcTypeDescriptor(Kind.COLLECTION, "COLLECTION", typeName, elementType, List.of());
   }

   boolean scalar() { return kind == Kind.SCALAR; }
   boolean object() { return kind == Kind.OBJECT; }
   boolean collection() { return kind == Kind.COLLECTION; }
   boolean json() { return "JSON".equals(normalizedDataType()); }
   boolean vector() { return "VECTOR".equals(normalizedDataType()); }
   RpcTypeDescriptor elementType() { return elementType; }
   /**
    * Returns a fresh mutable copy, so callers may change the list without affecting this
    * descriptor.
    */
   List<RpcAttributeMetadata> attributes() { return new ArrayList<RpcAttributeMetadata>(attributes); }

   /**
    * Scans in order and returns the first attribute whose normalized name equals the normalized
    * argument, or null when none does. Only object descriptors are built with attributes, so
    * scalars and collections always return null.
    */
   RpcAttributeMetadata attribute(final String name) {
      final String normalized = Identifier.normalize(name);
      for (RpcAttributeMetadata attribute : attributes) {
         if (attribute.normalizedName().equals(normalized)) {
            return attribute;
         }
      }
      return null;
   }

   String sqlTypeName() { return typeName; }
   String dataType() { return dataType; }

   /**
    * The first matching check wins: numeric names, then DATE, any name containing TIMESTAMP, the
    * LOB types, the RAW variants and BOOLEAN. Anything else, including a null data type, maps to
    * VARCHAR. For example "timestamp with time zone" upper-cases to a string containing TIMESTAMP
    * and yields Types.TIMESTAMP.
    */
   int jdbcType() {
      final String normalized = normalizedDataType();
      if (numericType()) {
         return Types.NUMERIC;
      }
      if ("DATE".equals(normalized)) {
         return Types.DATE;
      }
      if (normalized.contains("TIMESTAMP")) {
         return Types.TIMESTAMP;
      }
      if ("CLOB".equals(normalized) || "NCLOB".equals(normalized)) {
         return Types.CLOB;
      }
      if ("BLOB".equals(normalized)) {
         return Types.BLOB;
      }
      if ("RAW".equals(normalized) || "LONG RAW".equals(normalized)) {
         return Types.VARBINARY;
      }
      if ("BOOLEAN".equals(normalized)) {
         return Types.BOOLEAN;
      }
      return Types.VARCHAR;
   }

   /**
    * Uses substring matching, so any name containing one of these words counts; "BINARY_DOUBLE"
    * matches through DOUBLE.
    */
   boolean numericType() {
      final String normalized = normalizedDataType();
      return normalized.contains("NUMBER")
            || normalized.contains("INTEGER")
            || normalized.contains("FLOAT")
            || normalized.contains("DOUBLE")
            || normalized.contains("DECIMAL")
            || normalized.contains("NUMERIC");
   }

   boolean binaryType() {
      final String normalized = normalizedDataType();
      return "RAW".equals(normalized) || "LONG RAW".equals(normalized) || "BLOB".equals(normalized);
   }

   boolean temporalType() {
      final String normalized = normalizedDataType();
      return "DATE".equals(normalized) || normalized.contains("TIMESTAMP");
   }

   boolean booleanType() { return "BOOLEAN".equals(normalizedDataType()); }

   /**
    * Null becomes "", so the callers' equals and contains checks never throw and all come out
    * false.
    */
   private String normalizedDataType() {
      return dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
   }

   private RpcTypeDescriptor(final Kind kind, final String dataType, final String typeName,
                             final RpcTypeDescriptor elementType, final List<RpcAttributeMetadata> attributes) {
      this.kind = kind;
      this.dataType = dataType;
      this.typeName = typeName;
      this.elementType = elementType;
      // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list or
      // null elements.
      this.attributes = List.copyOf(attributes);
   }

   private enum Kind {
      SCALAR,
      OBJECT,
      COLLECTION
   }
}
