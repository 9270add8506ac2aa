/*
 * Stand-in for the vendor's database: makes the view USER_SDO_GEOM_METADATA insertable and
 * deletable, as the vendor's is. Rows go to MDSYS.SDO_GEOM_METADATA_TABLE under the current user.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class GeomMetadataTrigger implements Trigger {

    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        PreparedStatement stmt;
        if (oldRow != null) {
            stmt = conn.prepareStatement("DELETE FROM MDSYS.SDO_GEOM_METADATA_TABLE "
                + "WHERE SDO_OWNER = CURRENT_SCHEMA AND SDO_TABLE_NAME = ? AND SDO_COLUMN_NAME = ?");
            stmt.setObject(1, oldRow[0]);
            stmt.setObject(2, oldRow[1]);
        } else {
            stmt = conn.prepareStatement(
                "INSERT INTO MDSYS.SDO_GEOM_METADATA_TABLE VALUES (CURRENT_SCHEMA, ?, ?, ?, ?)");
            for (int i = 0; i < 4; i++) {
                stmt.setObject(i + 1, newRow[i]);
            }
        }
        stmt.executeUpdate();
        stmt.close();
    }
}
