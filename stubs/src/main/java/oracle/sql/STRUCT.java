/*
 * Stand-in for the vendor's JDBC driver: a value of a SQL object type, kept as its type name and
 * its attributes in the type's order. Serializable, so that H2 stores it as JAVA_OBJECT.
 */
package oracle.sql;

import java.io.Serializable;
import java.sql.SQLException;

public class STRUCT implements Serializable {

    private final String sqlTypeName;
    private final Object[] attributes;

    public STRUCT(String sqlTypeName, Object[] attributes) {
        this.sqlTypeName = sqlTypeName;
        this.attributes = attributes;
    }

    public String getSQLTypeName() throws SQLException {
        return sqlTypeName;
    }

    public Object[] getAttributes() throws SQLException {
        return attributes;
    }

    /** One Datum per attribute, null where the attribute is null. */
    public Datum[] getOracleAttributes() throws SQLException {
        Datum[] datums = new Datum[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            datums[i] = attributes[i] == null ? null : new Datum(attributes[i]);
        }
        return datums;
    }
}
