/*
 * Declares SQL with named binds, its parameter declarations and its generated columns, together
 * with the Builder that assembles them. encode hands the work to Statements.encode, which accepts
 * only statements that Statements built.
 */
package oracle.dbtools.common.stmt;

import java.util.List;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * SQL text with named binds ({@code :NAME} or {@code :"NAME"}). Iterating gives the name of each
 * placeholder in the order it appears in the text, once per occurrence.
 */
public interface Statement extends Iterable<String> {

    /** The SQL text as written, with its named binds. */
    String text();

    /** The declared parameter of that name, or null. */
    Parameter parameter(String name);

    /** The columns whose generated values the statement reads back; empty for none. */
    List<String> generatedColumns();

    /** The text for JDBC: each placeholder replaced by {@code ?}. */
    static String encode(Statement statement) {
        // A Statement from any other implementation fails here with ClassCastException, because
        // Statements.encode casts to its own type.
        return Statements.encode(statement);
    }

    interface Parameter {
        String name();

        /** The Java type bound, or null when undeclared. */
        Class<?> type();

        /** The column's data type, or null. */
        DataType datatype();
    }

    /**
     * The three parameter overloads declare a name with no type, with a Java type, or with a
     * DataType; declaring the same name again replaces the earlier declaration.
     */
    interface Builder {
        Builder append(CharSequence sql);

        Builder parameter(String name);

        Builder parameter(String name, Class<?> type);

        Builder parameter(String name, DataType datatype);

        Builder generatedColumns(List<String> columns);

        Statement build();
    }
}
