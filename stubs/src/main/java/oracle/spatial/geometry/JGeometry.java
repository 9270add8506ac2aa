/*
 * Stand-in for the vendor's geometry API: a geometry as its SDO_GEOMETRY parts, and its conversion
 * to and from the MDSYS.SDO_GEOMETRY STRUCT. The STRUCT's attributes are, in this order: Integer
 * SDO_GTYPE, Integer SDO_SRID (null for SRID 0), double[] SDO_POINT (x, y, z; z NaN when 2D; null
 * when there is no point), int[] SDO_ELEM_INFO and double[] SDO_ORDINATES (both null for a point).
 */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public class JGeometry {

    /** dims * 1000 + measure position * 100 + type, e.g. 2003 or 3302 */
    private final int gtype;
    private final int srid;
    private double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /** A 2D point, held in SDO_POINT. */
    public JGeometry(double x, double y, int srid) {
        this(2001, srid, null, null);
        point = new double[] {x, y};
    }

    /** A 3D point, held in SDO_POINT. */
    public JGeometry(double x, double y, double z, int srid) {
        this(3001, srid, null, null);
        point = new double[] {x, y, z};
    }

    /** The geometry type: 1 point, 2 line, 3 polygon, 4 collection, 5 multipoint, 6 multiline, 7 multipolygon. */
    public int getType() {
        return gtype % 100;
    }

    public int getDimensions() {
        return gtype / 1000;
    }

    public int getSRID() {
        return srid;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** x, y (and z for a 3D point) of the SDO_POINT, or null. */
    public double[] getPoint() {
        return point;
    }

    /** The MDSYS.SDO_GEOMETRY STRUCT of geom; null for a null geometry. */
    public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
        if (geom == null) {
            return null;
        }
        double[] p = geom.point == null ? null
            : new double[] {geom.point[0], geom.point[1], geom.point.length > 2 ? geom.point[2] : Double.NaN};
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {geom.gtype,
            geom.srid == 0 ? null : geom.srid, p, geom.elemInfo, geom.ordinates});
    }

    public static JGeometry load(STRUCT st) throws SQLException {
        Object[] a = st.getAttributes();
        JGeometry geom = new JGeometry((Integer) a[0], a[1] == null ? 0 : (Integer) a[1],
            (int[]) a[3], (double[]) a[4]);
        double[] p = (double[]) a[2];
        if (p != null) {
            geom.point = Double.isNaN(p[2]) ? new double[] {p[0], p[1]} : p.clone();
        }
        return geom;
    }
}
