package oracle.spatial.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import oracle.spatial.geometry.JGeometry;

/**
 * Turns one Shapefile record (its .dbf attributes and its .shp shape) into a feature, and gives
 * the table columns the features fit.
 */
public class ShapefileFeatureJGeom {

  /**
   * Returns record recordIndex (0-based) as a Hashtable: each attribute under its name from
   * getOraFieldNames, and the shape as a JGeometry under "geometry" (left out for a null shape).
   * N and F fields with no decimals and under 10 characters are Integer, other N and F fields
   * Double, a blank number 0; all other fields are String, their text without trailing blanks.
   */
  public Hashtable fromRecordToFeature(DBFReaderJGeom dbf, ShapefileReaderJGeom shp,
      byte[] fieldTypes, int numFields, int recordIndex, int srid) throws IOException {
    Hashtable feature = new Hashtable();
    String[] names = getOraFieldNames(dbf, fieldTypes, numFields);
    String[] values = dbf.getRecord(recordIndex);
    for (int i = 0; i < numFields; i++) {
      if (fieldTypes[i] == 'N' || fieldTypes[i] == 'F') {
        String number = values[i].trim().isEmpty() ? "0" : values[i].trim();
        feature.put(names[i], isInteger(dbf, i) ? (Object) Integer.valueOf(number)
            : (Object) Double.valueOf(number));
      } else {
        feature.put(names[i], values[i].stripTrailing());
      }
    }
    // measures at or below -1E39 mean "no data", as the loader reads them
    double maxM = shp.getMaxMeasure();
    int dims = shp.getShpDims(shp.getShpFileType(), maxM <= -1E39 ? Double.NaN : maxM);
    JGeometry geom = toJGeometry(shp.getRecord(recordIndex), dims, srid);
    if (geom != null) {
      feature.put("geometry", geom);
    }
    return feature;
  }

  /** The column names, in field order: the dBASE field names in upper case. */
  public String[] getOraFieldNames(DBFReaderJGeom dbf, byte[] fieldTypes, int numFields) {
    String[] names = new String[numFields];
    for (int i = 0; i < numFields; i++) {
      names[i] = dbf.getFieldName(i).toUpperCase();
    }
    return names;
  }

  /**
   * The column list for CREATE TABLE: idName NUMBER when idName is not null, then one column per
   * field, its name quoted so that a field named like a keyword (DATE, DAY) still makes a column:
   * N as NUMBER(length) or NUMBER(length, decimals), F as NUMBER, others as VARCHAR2(length).
   * Last comes "geometry MDSYS.SDO_GEOMETRY".
   */
  public String getRelSchema(DBFReaderJGeom dbf, String idName) {
    String schema = idName == null ? "" : idName + " NUMBER, ";
    for (int i = 0; i < dbf.numFields(); i++) {
      int length = dbf.getFieldLength(i);
      int decimals = dbf.getFieldDecimal(i);
      String type = "VARCHAR2(" + length + ")";
      if (dbf.getFieldType(i) == 'F') {
        type = "NUMBER";
      } else if (dbf.getFieldType(i) == 'N') {
        type = decimals == 0 ? "NUMBER(" + length + ")"
            : "NUMBER(" + length + ", " + decimals + ")";
      }
      schema += "\"" + dbf.getFieldName(i).toUpperCase() + "\" " + type + ", ";
    }
    return schema + "geometry MDSYS.SDO_GEOMETRY";
  }

  private static boolean isInteger(DBFReaderJGeom dbf, int field) {
    return dbf.getFieldDecimal(field) == 0 && dbf.getFieldLength(field) < 10;
  }

  /**
   * Builds the JGeometry of one .shp record content with dims ordinates per point (X, Y, then Z
   * for Z types, then the measure when the file has measures), or null for a null shape.
   */
  private static JGeometry toJGeometry(ByteBuffer b, int dims, int srid) throws IOException {
    int type = b.getInt(0);
    if (type == 0) {
      return null;
    }
    int kind = type % 10;
    if (type > 30 || (kind != 1 && kind != 3 && kind != 5 && kind != 8)) {
      throw new IOException("Unsupported shape type " + type);
    }
    boolean hasZ = type > 10 && type < 20;
    boolean hasM = dims == 4 || (dims == 3 && !hasZ);
    int numParts = 1;
    int numPoints = 1;
    int[] parts = {0};
    // offset of the first X, and the size of the min/max pair before the Z and M arrays
    int xy = 4;
    int range = 16;
    if (kind == 1) {
      range = 0;
    } else if (kind == 8) {
      numPoints = b.getInt(36);
      xy = 40;
    } else {
      numParts = b.getInt(36);
      numPoints = b.getInt(40);
      parts = new int[numParts];
      for (int k = 0; k < numParts; k++) {
        parts[k] = b.getInt(44 + 4 * k);
      }
      xy = 44 + 4 * numParts;
    }
    int zAt = xy + 16 * numPoints + range;
    int mAt = hasZ ? zAt + 8 * numPoints + range : zAt;
    double[] ords = new double[numPoints * dims];
    for (int i = 0; i < numPoints; i++) {
      ords[i * dims] = b.getDouble(xy + 16 * i);
      ords[i * dims + 1] = b.getDouble(xy + 16 * i + 8);
      if (hasZ) {
        ords[i * dims + 2] = b.getDouble(zAt + 8 * i);
      }
      if (hasM) {
        // Z records may leave the measures out; measures below -1E38 mean "no data"
        double m = mAt + 8 * i + 8 <= b.limit() ? b.getDouble(mAt + 8 * i) : Double.NaN;
        ords[i * dims + dims - 1] = m < -1E38 ? Double.NaN : m;
      }
    }
    // the measure, when there is one, is the last dimension
    int gtype = dims * 1000 + (hasM ? dims * 100 : 0);
    if (kind == 1 && !hasM) {
      return dims == 2 ? new JGeometry(ords[0], ords[1], srid)
          : new JGeometry(ords[0], ords[1], ords[2], srid);
    } else if (kind == 1) {
      return new JGeometry(gtype + 1, srid, new int[] {1, 1, 1}, ords);
    } else if (kind == 8) {
      return new JGeometry(gtype + 5, srid, new int[] {1, 1, numPoints}, ords);
    }
    int[] elemInfo = new int[3 * numParts];
    int exteriors = 0;
    for (int k = 0; k < numParts; k++) {
      elemInfo[3 * k] = parts[k] * dims + 1;
      elemInfo[3 * k + 1] = 2;
      elemInfo[3 * k + 2] = 1;
      if (kind == 5) {
        // twice the signed area of the closed ring: the format draws exterior rings clockwise
        // (negative) and holes counterclockwise (positive)
        int end = k + 1 < numParts ? parts[k + 1] : numPoints;
        double area = 0;
        for (int i = parts[k]; i < end - 1; i++) {
          area += ords[i * dims] * ords[(i + 1) * dims + 1]
              - ords[(i + 1) * dims] * ords[i * dims + 1];
        }
        elemInfo[3 * k + 1] = area > 0 ? 2003 : 1003;
        exteriors += area > 0 ? 0 : 1;
      }
    }
    if (kind == 3) {
      return new JGeometry(gtype + (numParts == 1 ? 2 : 6), srid, elemInfo, ords);
    }
    return new JGeometry(gtype + (exteriors > 1 ? 7 : 3), srid, elemInfo, ords);
  }
}
