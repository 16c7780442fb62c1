/*
 * Describes a link between two objects: its name, source and target, the column pairs that join
 * them, and whether one source row can match many target rows.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.List;

final class RelationMetadata {
  private final String name;
  private final ObjectMetadata source;
  private final ObjectMetadata target;
  private final List<ColumnPair> columnPairs;
  private final boolean toMany;

  RelationMetadata(
      String name,
      ObjectMetadata source,
      ObjectMetadata target,
      List<ColumnPair> columnPairs,
      boolean toMany) {
    this.name = name;
    this.source = source;
    this.target = target;
    this.columnPairs = columnPairs;
    this.toMany = toMany;
  }

  String name() {
    return name;
  }

  ObjectMetadata source() {
    return source;
  }

  ObjectMetadata target() {
    return target;
  }

  List<ColumnPair> columnPairs() {
    return columnPairs;
  }

  boolean toMany() {
    return toMany;
  }

  /**
   * One join condition, equating a source column with a target column. The pairs are kept in the
   * order the list holds them.
   */
  static final class ColumnPair {
    private final ColumnMetadata source;
    private final ColumnMetadata target;

    ColumnPair(ColumnMetadata source, ColumnMetadata target) {
      this.source = source;
      this.target = target;
    }

    ColumnMetadata source() {
      return source;
    }

    ColumnMetadata target() {
      return target;
    }
  }
}
