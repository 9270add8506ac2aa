/*
 * Stand-in for the vendor's JDBC driver. It opens the stand-in database, an H2 TCP server in
 * Oracle mode, and hands out wrapped connections (see StubHandler).
 *
 * jdbc:oracle:thin:@host:port:sid opens database sid on the H2 TCP server at host:port. The user
 * name names the schema, as in the vendor's database: it is created if missing, made current and
 * searched before PUBLIC, where the shared objects of compat.sql live. H2 itself is always opened
 * as one fixed user; the password given is not checked.
 *
 * jdbc:default:connection: gives the connection of the SQL session that runs the current Java
 * call, as H2's jdbc:default:connection does; closing it leaves that session open.
 */
package oracle.jdbc.driver;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    static final String THIN_URL = "jdbc:oracle:thin:@";
    static final String DEFAULT_URL = "jdbc:default:connection";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (url.startsWith(DEFAULT_URL)) {
            return defaultConnection();
        }
        if (!acceptsURL(url)) {
            return null;
        }
        // host:port:sid, with a blank after @ tolerated
        String[] hostPortSid = url.substring(THIN_URL.length()).trim().split(":");
        Properties h2Info = new Properties();
        h2Info.setProperty("user", "SA");
        h2Info.setProperty("password", "");
        Connection conn = org.h2.Driver.load().connect("jdbc:h2:tcp://" + hostPortSid[0] + ":"
            + hostPortSid[1] + "/./" + hostPortSid[2] + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE", h2Info);
        Statement stmt = conn.createStatement();
        InputStream script = OracleDriver.class.getResourceAsStream("compat.sql");
        Scanner statements = new Scanner(script, "UTF-8").useDelimiter(";\\s*\\n");
        while (statements.hasNext()) {
            String sql = statements.next().replaceAll("(?m)^--.*$", "").trim();
            if (sql.length() > 0) {
                stmt.execute(sql);
            }
        }
        String schema = "\"" + info.getProperty("user", "SA").toUpperCase() + "\"";
        stmt.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        stmt.execute("SET SCHEMA " + schema);
        stmt.execute("SET SCHEMA_SEARCH_PATH " + schema + ", PUBLIC");
        stmt.close();
        return StubHandler.wrapConnection(conn, false);
    }

    /**
     * The connection of the SQL session that is running the current Java call.
     */
    public Connection defaultConnection() throws SQLException {
        Connection conn = runningSession();
        if (conn == null) {
            throw new SQLException("No default connection: not inside a Java call");
        }
        return StubHandler.wrapConnection(conn, true);
    }

    /**
     * H2's connection of the SQL session that is running the current Java call, or null outside
     * one.
     */
    static Connection runningSession() throws SQLException {
        return org.h2.Driver.load().connect(DEFAULT_URL, new Properties());
    }

    public boolean acceptsURL(String url) {
        return url.startsWith(THIN_URL) || url.startsWith(DEFAULT_URL);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
