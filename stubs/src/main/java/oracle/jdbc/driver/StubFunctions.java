/*
 * Stand-in for the vendor's database: the Java functions that compat.sql registers for the
 * built-in SQL functions and type constructors that H2 lacks. A geometry is an oracle.sql.STRUCT
 * laid out as oracle.spatial.geometry.JGeometry describes.
 */
package oracle.jdbc.driver;

import java.sql.Blob;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public class StubFunctions {

    /** EMPTY_BLOB(): a BLOB of no bytes */
    public static byte[] emptyBlob() {
        return new byte[0];
    }

    /** DBMS_LOB.GETLENGTH(lob): the length of a BLOB in bytes */
    public static Long getLength(Blob lob) throws SQLException {
        return lob == null ? null : Long.valueOf(lob.length());
    }

    /** SDO_KEYWORDARRAY(text, ...) */
    public static String[] keywordArray(String... keywords) {
        return keywords;
    }

    /** MDSYS.SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates) */
    public static STRUCT geometry(Integer gtype, Integer srid, Double[] point, Integer[] elemInfo,
                                  Double[] ordinates) {
        int[] info = null;
        double[] ords = null;
        double[] xyz = null;
        if (point != null) {
            xyz = new double[] {point[0], point[1], point[2]};
        }
        if (elemInfo != null) {
            info = new int[elemInfo.length];
            for (int i = 0; i < info.length; i++) info[i] = elemInfo[i];
        }
        if (ordinates != null) {
            ords = new double[ordinates.length];
            for (int i = 0; i < ords.length; i++) ords[i] = ordinates[i];
        }
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {gtype, srid, xyz, info, ords});
    }

    /** MDSYS.SDO_POINT_TYPE(x, y, z) */
    public static Double[] pointType(Double x, Double y, Double z) {
        return new Double[] {x, y, z == null ? Double.NaN : z};
    }

    /** MDSYS.SDO_ELEM_INFO_ARRAY(n, ...) */
    public static Integer[] elemInfoArray(Integer... elemInfo) {
        return elemInfo;
    }

    /** MDSYS.SDO_ORDINATE_ARRAY(n, ...) */
    public static Double[] ordinateArray(Double... ordinates) {
        return ordinates;
    }

    /** MDSYS.SDO_DIM_ELEMENT(name, lower bound, upper bound, tolerance) */
    public static STRUCT dimElement(String name, Double lowerBound, Double upperBound, Double tolerance) {
        return new STRUCT("MDSYS.SDO_DIM_ELEMENT", new Object[] {name, lowerBound, upperBound, tolerance});
    }

    /** MDSYS.SDO_DIM_ARRAY(element, ...) */
    public static STRUCT[] dimArray(STRUCT... elements) {
        return elements;
    }

    /**
     * MDSYS.SDO_MIGRATE.TO_CURRENT(geometry, dim_array): every exterior ring (1003) of a polygon
     * comes out counterclockwise and every interior ring (2003) clockwise; other geometries pass
     * unchanged.
     */
    public static STRUCT toCurrent(STRUCT geometry, STRUCT[] dimArray) throws SQLException {
        if (geometry == null) return null;
        Object[] attrs = geometry.getAttributes();
        int gtype = (Integer) attrs[0];
        if (gtype % 100 != 3 && gtype % 100 != 7) return geometry;
        int dims = gtype / 1000;
        int[] info = (int[]) attrs[3];
        double[] ords = ((double[]) attrs[4]).clone();
        for (int e = 0; e < info.length; e += 3) {
            int start = info[e] - 1;
            int end = e + 3 < info.length ? info[e + 3] - 1 : ords.length;
            // twice the signed area: positive for a counterclockwise ring
            double area = 0;
            for (int i = start; i + dims < end; i += dims) {
                area += ords[i] * ords[i + dims + 1] - ords[i + dims] * ords[i + 1];
            }
            if ((info[e + 1] == 1003 && area < 0) || (info[e + 1] == 2003 && area > 0)) {
                for (int i = start, j = end - dims; i < j; i += dims, j -= dims) {
                    for (int d = 0; d < dims; d++) {
                        double t = ords[i + d];
                        ords[i + d] = ords[j + d];
                        ords[j + d] = t;
                    }
                }
            }
        }
        return new STRUCT(geometry.getSQLTypeName(), new Object[] {attrs[0], attrs[1], attrs[2], info, ords});
    }
}
