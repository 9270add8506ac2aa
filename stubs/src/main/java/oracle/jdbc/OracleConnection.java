/*
 * Stand-in for the vendor's JDBC driver: the connection type that the stand-in driver hands out.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
