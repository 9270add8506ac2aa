/*
 * Stand-in for the vendor's JDBC driver: the result set type that the stand-in driver hands out.
 * getArray gives an oracle.sql.ARRAY and getBlob an oracle.sql.BLOB.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
