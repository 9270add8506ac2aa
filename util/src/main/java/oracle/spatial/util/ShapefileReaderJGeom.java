package oracle.spatial.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the shapes of a Shapefile: name.shp, a 100-byte header then one record per shape, and
 * name.shx, the same header then each record's offset and length. Offsets, lengths and record
 * headers are big-endian counts of 16-bit words; the header fields read here and the record
 * contents are little-endian.
 */
public class ShapefileReaderJGeom {

  private RandomAccessFile shp;
  private RandomAccessFile shx;
  private ByteBuffer header;

  public ShapefileReaderJGeom(String shapefileName) throws IOException {
    shp = new RandomAccessFile(shapefileName + ".shp", "r");
    shx = new RandomAccessFile(shapefileName + ".shx", "r");
    byte[] h = new byte[100];
    shp.readFully(h);
    header = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** The shape type of the file, e.g. 1 point, 3 polyline, 5 polygon, 8 multipoint, +10 Z, +20 M. */
  public int getShpFileType() {
    return header.getInt(32);
  }

  public double getMinX() {
    return header.getDouble(36);
  }

  public double getMinY() {
    return header.getDouble(44);
  }

  public double getMaxX() {
    return header.getDouble(52);
  }

  public double getMaxY() {
    return header.getDouble(60);
  }

  public double getMinZ() {
    return header.getDouble(68);
  }

  public double getMaxZ() {
    return header.getDouble(76);
  }

  public double getMinMeasure() {
    return header.getDouble(84);
  }

  public double getMaxMeasure() {
    return header.getDouble(92);
  }

  /**
   * The number of ordinates per point: 2 for plain types, 3 for Z types without measures and for
   * M types with measures, 4 for Z types with measures, 0 for an unknown type. maxM is NaN when
   * the file has no measures; M types then have 2.
   */
  public int getShpDims(int shapeType, double maxM) {
    switch (shapeType) {
      case 1: case 3: case 5: case 8:
        return 2;
      case 11: case 13: case 15: case 18:
        return Double.isNaN(maxM) ? 3 : 4;
      case 21: case 23: case 25: case 28:
        return Double.isNaN(maxM) ? 2 : 3;
      default:
        return 0;
    }
  }

  /** The content of record recordIndex (0-based), starting with its shape type, little-endian. */
  public ByteBuffer getRecord(int recordIndex) throws IOException {
    shx.seek(100 + 8L * recordIndex);
    long offset = 2L * shx.readInt();
    byte[] content = new byte[2 * shx.readInt()];
    // skip the record header: record number and content length
    shp.seek(offset + 8);
    shp.readFully(content);
    return ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
  }

  public void closeShapefile() throws IOException {
    shp.close();
    shx.close();
  }
}
