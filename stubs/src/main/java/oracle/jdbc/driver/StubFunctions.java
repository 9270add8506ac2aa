/*
 * Stand-in for the vendor's database: the Java functions that compat.sql registers for the
 * built-in SQL functions that H2 lacks.
 */
package oracle.jdbc.driver;

import java.sql.Blob;
import java.sql.SQLException;

public class StubFunctions {

    /** EMPTY_BLOB(): a BLOB of no bytes */
    public static byte[] emptyBlob() {
        return new byte[0];
    }

    /** DBMS_LOB.GETLENGTH(lob): the length of a BLOB in bytes */
    public static Long getLength(Blob lob) throws SQLException {
        return lob == null ? null : Long.valueOf(lob.length());
    }
}
