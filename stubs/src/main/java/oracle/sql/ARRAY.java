/*
 * Stand-in for the vendor's JDBC driver: a SQL collection. getArray() returns a Java array typed by
 * the elements: BigDecimal[] for numbers, String[] for text.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY implements Array {

    private final Object[] elements;
    private final int baseType;

    public ARRAY(Object[] elements, int baseType) {
        Object[] typed;
        switch (baseType) {
        case Types.VARCHAR: case Types.CHAR:
            typed = new String[elements.length];
            break;
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        case Types.NUMERIC: case Types.DECIMAL: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
            typed = new BigDecimal[elements.length];
            break;
        default:
            typed = elements;
        }
        for (int i = 0; i < elements.length; i++) {
            typed[i] = elements[i] == null || typed == elements ? elements[i]
                : typed instanceof String[] ? elements[i].toString() : new BigDecimal(elements[i].toString());
        }
        this.elements = typed;
        this.baseType = baseType;
    }

    /**
     * An array of the collection type that descriptor names, built in Java. Returned from a Java
     * call, it reaches SQL as an array.
     */
    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) {
        // The descriptor and connection are ignored, and the element type comes from the Java
        // array (String[] gives VARCHAR, anything else NUMERIC), whereas the vendor's ARRAY takes
        // it from the descriptor.
        this((Object[]) elements, elements instanceof String[] ? Types.VARCHAR : Types.NUMERIC);
    }

    public Object getArray() {
        return elements;
    }

    public int getBaseType() {
        return baseType;
    }

    public String getBaseTypeName() {
        return baseType == Types.VARCHAR ? "VARCHAR" : "NUMERIC";
    }

    public Object getArray(Map map) {
        return elements;
    }

    /**
     * Slices throw in this stub, while the vendor's ARRAY returns count elements from index.
     */
    public Object getArray(long index, int count) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getArray(long index, int count, Map map) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map map) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map map) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() {
    }
}
