/*
 * Stand-in for the vendor's JDBC driver: a BLOB read from a result set. Its bytes are held in
 * memory; closing the stream of getBinaryOutputStream() writes them into the LOB of the row the
 * BLOB was selected from (selected FOR UPDATE), on the connection it was read on.
 */
package oracle.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

public class BLOB extends SerialBlob {

    private final Connection conn;
    private final String table;
    private final String column;
    private final Object rowId;

    public BLOB(byte[] bytes, Connection conn, String table, String column, Object rowId)
        throws SQLException {
        super(bytes);
        this.conn = conn;
        this.table = table;
        this.column = column;
        this.rowId = rowId;
    }

    /**
     * Copies len bytes from position pos (the first byte is 1) into buf.
     */
    public int getBytes(long pos, int len, byte[] buf) throws SQLException {
        byte[] bytes = getBytes(pos, len);
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        return bytes.length;
    }

    public OutputStream getBinaryOutputStream() {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                try {
                    PreparedStatement stmt = conn.prepareStatement(
                        "UPDATE " + table + " SET " + column + " = ? WHERE _ROWID_ = ?");
                    stmt.setBytes(1, toByteArray());
                    stmt.setObject(2, rowId);
                    stmt.executeUpdate();
                    stmt.close();
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        };
    }
}
