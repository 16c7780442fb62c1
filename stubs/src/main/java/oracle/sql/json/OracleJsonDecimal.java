package oracle.sql.json;

import java.math.BigDecimal;

/**
 * Stand-in for the database maker's JDBC driver type of the same name. Only the members that the
 * code calls.
 */
public interface OracleJsonDecimal extends OracleJsonValue {
    BigDecimal bigDecimalValue();
}
