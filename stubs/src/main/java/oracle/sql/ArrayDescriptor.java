/*
 * Stand-in for the vendor's JDBC driver: names the SQL collection type of an ARRAY built in Java.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor {

    private final String sqlName;

    private ArrayDescriptor(String sqlName) {
        this.sqlName = sqlName;
    }

    public static ArrayDescriptor createDescriptor(String sqlName, Connection conn) {
        return new ArrayDescriptor(sqlName);
    }
}
