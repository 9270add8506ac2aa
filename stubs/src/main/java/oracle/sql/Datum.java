/*
 * Stand-in for the vendor's JDBC driver: one attribute value of a STRUCT, read as a number or as
 * text.
 */
package oracle.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;

public class Datum implements Serializable {

    private final Object value;

    public Datum(Object value) {
        this.value = value;
    }

    public long longValue() throws SQLException {
        return number().longValue();
    }

    public int intValue() throws SQLException {
        return number().intValue();
    }

    public double doubleValue() throws SQLException {
        return number().doubleValue();
    }

    public String stringValue() throws SQLException {
        return String.valueOf(value);
    }

    /** The value as a Number: itself, or its text read as a decimal number. */
    private Number number() throws SQLException {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Invalid number: " + value, e);
        }
    }
}
