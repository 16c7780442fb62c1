/*
 * Creates statement builders and turns named-bind SQL into JDBC text. query and call both return
 * the same kind of builder. A built statement copies its declarations and scans its text once, at
 * construction, to record placeholder names in order; encode scans again to produce the text with
 * '?' marks. Both scans see the same declared names, so the number of '?' marks always equals the
 * number of names iterated. JDBCStatements relies on this to bind by position.
 */
package oracle.dbtools.common.stmt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Builds statements: queries, and calls (DML and blocks, whose results are update counts and
 * generated values).
 */
@Provides
@ApplicationScoped
public class Statements {

    /**
     * query and call give identical builders; the choice only matters for how the statement is run
     * later through JDBCStatements.
     */
    public Statement.Builder query() {
        return new BuilderImpl();
    }

    public Statement.Builder call() {
        return new BuilderImpl();
    }

    static String encode(Statement statement) {
        StringBuilder sql = new StringBuilder();
        // Because of this cast, only statements built here can be encoded. The name list is thrown
        // away, since only the text is needed.
        scan(statement.text(), ((StatementImpl) statement).parameters, sql, new ArrayList<>());
        return sql.toString();
    }

    /**
     * Copies the text into sql with each placeholder of a declared parameter replaced by '?', and
     * lists the placeholders' names in order. String literals and quoted identifiers are copied
     * as they are.
     */
    private static void scan(String text, Map<String, Statement.Parameter> declared, StringBuilder sql,
            List<String> names) {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A quote copies everything up to its matching quote, so :x inside a string literal or
            // a quoted identifier is never a bind. An unclosed quote copies the rest of the text.
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, i + 1);
                end = end < 0 ? text.length() : end + 1;
                sql.append(text, i, end);
                i = end;
                continue;
            }
            // A colon that is the last character is copied as it is.
            if (c == ':' && i + 1 < text.length()) {
                int start = i + 1;
                int end;
                String name;
                // For :"Name" the name is the text between the quotes, with its case kept. With no
                // closing quote, the name is null and the colon is copied as plain text.
                if (text.charAt(start) == '"') {
                    end = text.indexOf('"', start + 1);
                    name = end < 0 ? null : text.substring(start + 1, end);
                    end++;
                } else {
                    // An unquoted name runs over letters, digits, _, $ and # with no case folding,
                    // so :id and :ID are different names.
                    end = start;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                            || text.charAt(end) == '_' || text.charAt(end) == '$' || text.charAt(end) == '#')) {
                        end++;
                    }
                    name = text.substring(start, end);
                }
                // Only declared names become '?'; an undeclared :foo, or the colon in x := 1, is
                // copied and scanning goes on at the next character. Example: "where id = :id and
                // s = ':id'" with id declared gives "where id = ? and s = ':id'" and names [id].
                if (name != null && declared.containsKey(name)) {
                    sql.append('?');
                    names.add(name);
                    i = end;
                    continue;
                }
            }
            sql.append(c);
            i++;
        }
    }

    private record ParameterImpl(String name, Class<?> type, DataType datatype) implements Statement.Parameter {
    }

    private static final class BuilderImpl implements Statement.Builder {
        private final StringBuilder text = new StringBuilder();
        /**
         * Declarations keep their insertion order, and a repeated name overwrites the earlier
         * entry.
         */
        private final Map<String, Statement.Parameter> parameters = new LinkedHashMap<>();
        private List<String> generatedColumns = List.of();

        @Override
        public Statement.Builder append(CharSequence sql) {
            text.append(sql);
            return this;
        }

        @Override
        public Statement.Builder parameter(String name) {
            return parameter(name, null, null);
        }

        @Override
        public Statement.Builder parameter(String name, Class<?> type) {
            return parameter(name, type, null);
        }

        @Override
        public Statement.Builder parameter(String name, DataType datatype) {
            return parameter(name, null, datatype);
        }

        private Statement.Builder parameter(String name, Class<?> type, DataType datatype) {
            parameters.put(name, new ParameterImpl(name, type, datatype));
            return this;
        }

        @Override
        public Statement.Builder generatedColumns(List<String> columns) {
            // The list is copied, so later changes to the caller's list do not reach the
            // statement; List.copyOf throws on a null list or null elements.
            generatedColumns = List.copyOf(columns);
            return this;
        }

        @Override
        public Statement build() {
            return new StatementImpl(text.toString(), parameters, generatedColumns);
        }
    }

    private static final class StatementImpl implements Statement {
        private final String text;
        private final Map<String, Statement.Parameter> parameters;
        private final List<String> generatedColumns;
        private final List<String> placeholders = new ArrayList<>();

        StatementImpl(String text, Map<String, Statement.Parameter> parameters, List<String> generatedColumns) {
            this.text = text;
            // Map.copyOf makes the declarations unmodifiable and rejects null keys, so a parameter
            // declared with a null name fails here.
            this.parameters = Map.copyOf(parameters);
            this.generatedColumns = generatedColumns;
            // Placeholders are found once, here, and every iteration reuses them; the SQL that
            // this scan writes is thrown away.
            scan(text, parameters, new StringBuilder(), placeholders);
        }

        @Override
        public String text() {
            return text;
        }

        @Override
        public Statement.Parameter parameter(String name) {
            return parameters.get(name);
        }

        @Override
        public List<String> generatedColumns() {
            return generatedColumns;
        }

        @Override
        public Iterator<String> iterator() {
            return placeholders.iterator();
        }
    }
}
