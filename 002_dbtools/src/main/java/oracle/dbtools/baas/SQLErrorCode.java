/*
 * Maps database failures to HTTP replies. Each constant pairs an Oracle vendor error number with
 * an HTTP status, a stable code string and a client message. from walks an exception's cause and
 * next-exception chains to find the first SQLException whose error number matches a constant. It
 * falls back to INTERNAL_ERROR when none matches.
 */
package oracle.dbtools.baas;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

public enum SQLErrorCode {
    UNIQUE_CONSTRAINT_VIOLATION(1, 409, "BAAS-UNIQUE-CONSTRAINT-VIOLATION",
            "A record with the same unique key already exists"),
    PARENT_KEY_NOT_FOUND(2291, 409, "BAAS-PARENT-KEY-NOT-FOUND",
            "Referenced parent record does not exist"),
    CHILD_RECORDS_EXIST(2292, 409, "BAAS-CHILD-RECORDS-EXIST",
            "Referencing child records exist"),
    NULL_INSERT(1400, 400, "BAAS-NULL-INSERT",
            "Cannot insert null into a required column"),
    NULL_UPDATE(1407, 400, "BAAS-NULL-UPDATE",
            "Cannot update a required column to null"),
    CHECK_CONSTRAINT_VIOLATION(2290, 400, "BAAS-CHECK-CONSTRAINT-VIOLATION",
            "Value violates a check constraint"),
    VALUE_TOO_LARGE(12899, 400, "BAAS-VALUE-TOO-LARGE",
            "Value exceeds column length"),
    NUMERIC_PRECISION_EXCEEDED(1438, 400, "BAAS-NUMERIC-PRECISION-EXCEEDED",
            "Number exceeds column precision"),
    OBJECT_NOT_FOUND(942, 404, "BAAS-OBJECT-NOT-FOUND", "Object not found"),
    INVALID_IDENTIFIER(904, 400, "BAAS-INVALID-IDENTIFIER", "Invalid identifier"),
    INVALID_SQL(933, 400, "BAAS-INVALID-SQL", "Invalid SQL"),
    MISSING_EXPRESSION(936, 400, "BAAS-MISSING-EXPRESSION", "Missing SQL expression"),
    MISSING_PARENTHESIS(907, 400, "BAAS-MISSING-PARENTHESIS", "Invalid SQL expression"),
    INVALID_NUMBER(1722, 400, "BAAS-INVALID-NUMBER", "Invalid number"),
    INVALID_DATE(1843, 400, "BAAS-INVALID-DATE", "Invalid date or timestamp"),
    INVALID_DATE_FORMAT(1861, 400, "BAAS-INVALID-DATE-FORMAT",
            "Invalid date or timestamp format"),
    INCONSISTENT_DATATYPES(932, 400, "BAAS-INCONSISTENT-DATATYPES", "Inconsistent datatypes"),
    MULTIPLE_ROWS(1427, 500, "BAAS-MULTIPLE-ROWS",
            "Database expression returned multiple rows"),
    INSUFFICIENT_PRIVILEGES(1031, 403, "BAAS-INSUFFICIENT-PRIVILEGES",
            "Insufficient privileges"),
    /**
     * Shares its code string and message with INSUFFICIENT_PRIVILEGES, so clients see one error
     * for both vendor numbers.
     */
    MISSING_OBJECT_PRIVILEGE(41900, 403, "BAAS-INSUFFICIENT-PRIVILEGES",
            "Insufficient privileges"),
    RESOURCE_CONFLICT(54, 409, "BAAS-RESOURCE-CONFLICT", "Database resource conflict"),
    DDL_LOCK_CONFLICT(4021, 409, "BAAS-DDL-LOCK-CONFLICT", "Database DDL lock conflict"),
    SNAPSHOT_UNAVAILABLE(1555, 503, "BAAS-SNAPSHOT-UNAVAILABLE", "Database snapshot unavailable"),
    FLASHBACK_SNAPSHOT_NOT_FOUND(8180, 503, "BAAS-FLASHBACK-SNAPSHOT-NOT-FOUND",
            "Flashback snapshot unavailable"),
    OBJECT_DEFINITION_CHANGED(1466, 503, "BAAS-OBJECT-DEFINITION-CHANGED",
            "Object definition changed during query"),
    OPERATION_CANCELLED(1013, 499, "BAAS-OPERATION-CANCELLED", "Operation cancelled"),
    /**
     * Vendor number 0 is skipped in the search done by from. This constant is therefore only the
     * fallback and is never matched directly by an exception whose error code is 0.
     */
    INTERNAL_ERROR(0, 500, "BAAS-INTERNAL-SQL-ERROR",
            "Unable to execute database operation");

    private final int vendorCode;
    private final int statusCode;
    private final String code;
    private final String message;

    public static SQLErrorCode from(SQLException exception) {
        // A null exception maps straight to the fallback.
        if (exception == null) {
            return INTERNAL_ERROR;
        }
        // Uses identity comparison, so an exception object reached twice, for example through a
        // cause pointing back up the chain, is examined once and the loop still ends.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Throwable> pending = new ArrayDeque<>();
        // pending is a stack. Say exception A does not match and has cause B and next exception C:
        // C is pushed last and popped first, so C and its whole chain are searched before B.
        pending.push(exception);
        while (!pending.isEmpty()) {
            Throwable current = pending.pop();
            if (!visited.add(current)) {
                continue;
            }
            if (current instanceof SQLException sqlException) {
                // The sign is dropped, so an error code of -1 matches UNIQUE_CONSTRAINT_VIOLATION
                // just as 1 does.
                int vendorCode = Math.abs(sqlException.getErrorCode());
                // Every constant except INTERNAL_ERROR has a distinct vendor number, so the order
                // of values() does not change which constant is returned.
                for (SQLErrorCode errorCode : values()) {
                    if (errorCode != INTERNAL_ERROR && errorCode.vendorCode == vendorCode) {
                        return errorCode;
                    }
                }
            }
            // Throwables that are not SQLExceptions are followed only through getCause, so a
            // SQLException wrapped inside another exception is still found.
            if (current.getCause() != null) {
                pending.push(current.getCause());
            }
            if (current instanceof SQLException sqlException) {
                SQLException nextException = sqlException.getNextException();
                if (nextException != null) {
                    pending.push(nextException);
                }
            }
        }
        return INTERNAL_ERROR;
    }

    public int statusCode() {
        return statusCode;
    }

    public String code() {
        return code;
    }

    public String message() {
        return message;
    }

    public int vendorCode() {
        return vendorCode;
    }

    SQLErrorCode(int vendorCode, int statusCode, String code, String message) {
        this.vendorCode = vendorCode;
        this.statusCode = statusCode;
        this.code = code;
        this.message = message;
    }
}
