/*
 * Renames the binds of filter query fragments into one running BAAS_Qn sequence, so that several
 * fragments can share a statement without name clashes. The counter and the values map live on the
 * instance, so each rewrite continues the numbering and adds its binds to values.
 */
package oracle.dbtools.baas.sqlexec.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

final class RenderContext {
  private int bindIndex;
  private final Map<String, Object> values = new LinkedHashMap<>();

  FilterFragment rewrite(FilteredSQLQuery query) {
    String where = query.whereClause();
    String asOf = query.asOfClause();
    List<Map.Entry<String, Object>> entries = new ArrayList<>(query.values().entrySet());
    // Sorting by numeric suffix keeps the original order: Q_2 comes before Q_10, which string
    // order would reverse. Names without a suffix go last.
    entries.sort(Comparator.comparingInt(entry -> bindNumber(entry.getKey())));
    for (Map.Entry<String, Object> entry : entries) {
      String newName = nextBindName();
      where = replaceBind(where, entry.getKey(), newName);
      // The same new name replaces the bind in the WHERE and AS OF text, so a bind used in both
      // still maps to one value.
      asOf = replaceBind(asOf, entry.getKey(), newName);
      values.put(newName, entry.getValue());
    }
    return new FilterFragment(where, asOf);
  }

  Map<String, Object> values() {
    return values;
  }

  private String nextBindName() {
    return "BAAS_Q" + bindIndex++;
  }

  /**
   * The quoted form is replaced literally first. The unquoted form then uses a lookahead so that a
   * name can't match as the prefix of a longer one, so replacing :P_1 leaves :P_10 alone.
   * quoteReplacement keeps any $ in the new name literal.
   */
  private static String replaceBind(String sql, String oldName, String newName) {
    if (sql == null) {
      return null;
    }
    return sql.replace(":" + Identifier.quote(oldName), ":" + Identifier.quote(newName))
        .replaceAll(":" + Pattern.quote(oldName) + "(?![\\w$#])", Matcher.quoteReplacement(":" + newName));
  }

  // numeric suffix after the last underscore, or Integer.MAX_VALUE if there is none
  private static int bindNumber(String name) {
    int index = name.lastIndexOf('_');
    if (index == -1 || index == name.length() - 1) {
      return Integer.MAX_VALUE;
    }
    try {
      return Integer.parseInt(name.substring(index + 1));
    } catch (NumberFormatException e) {
      return Integer.MAX_VALUE;
    }
  }
}
