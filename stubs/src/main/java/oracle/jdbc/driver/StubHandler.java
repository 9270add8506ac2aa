/*
 * Stand-in for the vendor's JDBC driver: the thin wrappers around H2's connections, statements
 * and result sets, made with java.lang.reflect.Proxy.
 *
 * - SQL is passed through translate(), which rewrites only what H2 cannot parse.
 * - getArray gives an oracle.sql.ARRAY typed by its elements, getBlob an oracle.sql.BLOB.
 * - Reading a column when there is no current row raises "Exhausted Resultset", as the vendor's
 *   driver does.
 * - close() of the default connection leaves the caller's session open, and its SQL leaves it
 *   the default connection of the running Java call. A default connection kept past its call
 *   (in a static field) stands for the session of the call that is running now, as if each
 *   session had its own JVM, as in the vendor's database.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;

class StubHandler implements InvocationHandler {

    /** H2's error code for reading a column with no current row */
    private static final int NO_DATA_AVAILABLE = 2000;

    private final Object target;
    private final Connection connection;
    private final boolean isDefault;

    private StubHandler(Object target, Connection connection, boolean isDefault) {
        this.target = target;
        this.connection = connection;
        this.isDefault = isDefault;
    }

    static Connection wrapConnection(Connection conn, boolean isDefault) {
        return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
            new Class[] {OracleConnection.class}, new StubHandler(conn, conn, isDefault));
    }

    private Object wrap(Object result, Class type, Connection connection) {
        Class wrapped = result instanceof ResultSet ? OracleResultSet.class : type;
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] {wrapped},
            new StubHandler(result, connection, isDefault));
    }

    /**
     * Rewrites the SQL that H2 cannot parse. Each rule is named here.
     */
    static String translate(String sql) {
        // Rule 1: the LOB storage clause of CREATE TABLE, lob(col) store as ( ... ), is dropped.
        sql = sql.replaceAll("(?is)\\blob\\s*\\([^)]*\\)\\s*store\\s+as\\s*\\((?:[^()]|\\([^()]*\\))*\\)", "");
        // Rule 2: SELECT ... FOR UPDATE also selects _ROWID_, so that a BLOB read from it can be
        // written back into its row.
        sql = sql.replaceAll("(?is)^(\\s*SELECT\\s+.+?)(\\s+FROM\\s+.*\\bFOR\\s+UPDATE\\s*)$", "$1, _ROWID_$2");
        // Rule 3: H2 names have at most two parts, so MDSYS.SDO_MIGRATE.TO_CURRENT( is called as
        // MDSYS.SDO_MIGRATE_TO_CURRENT(.
        sql = sql.replaceAll("(?i)\\bMDSYS\\.SDO_MIGRATE\\.TO_CURRENT\\s*\\(", "MDSYS.SDO_MIGRATE_TO_CURRENT(");
        return sql;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Object target = this.target;
        Connection connection = this.connection;
        if (isDefault && target == connection) {
            // a default connection kept past its call stands for the session of the running call
            Connection current = OracleDriver.runningSession();
            if (current != null) target = connection = current;
        }
        if (target instanceof Connection && name.equals("close") && isDefault) {
            return null;
        }
        if (name.equals("getConnection")) {
            return wrapConnection(connection, isDefault);
        }
        if (args != null && args.length > 0 && args[0] instanceof String
            && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
            args[0] = translate((String) args[0]);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SQLException
                && ((SQLException) cause).getErrorCode() == NO_DATA_AVAILABLE) {
                throw new SQLException("Exhausted Resultset");
            }
            throw cause;
        } finally {
            // A Java function called by this SQL ends by clearing H2's default connection; the
            // Java call that is running this SQL still needs it.
            if (isDefault) {
                org.h2.Driver.setDefaultConnection(connection);
            }
        }
        if (result instanceof Array) {
            Array array = (Array) result;
            return new ARRAY((Object[]) array.getArray(), array.getBaseType());
        }
        if (result instanceof Blob) {
            ResultSet rs = (ResultSet) target;
            ResultSetMetaData meta = rs.getMetaData();
            int column = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
            Object rowId = null;
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                if (meta.getColumnLabel(i).equalsIgnoreCase("_ROWID_")) {
                    rowId = rs.getObject(i);
                }
            }
            Blob blob = (Blob) result;
            return new BLOB(blob.getBytes(1, (int) blob.length()), connection,
                "\"" + meta.getSchemaName(column) + "\".\"" + meta.getTableName(column) + "\"",
                "\"" + meta.getColumnName(column) + "\"", rowId);
        }
        if (result instanceof Statement || result instanceof ResultSet) {
            return wrap(result, method.getReturnType(), connection);
        }
        return result;
    }
}
