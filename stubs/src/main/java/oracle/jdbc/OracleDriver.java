/*
 * Stand-in for the vendor's JDBC driver, under the name that server-side code uses for
 * defaultConnection().
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
