package oracle.spatial.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the attribute table of a Shapefile, the dBASE III file name.dbf: a 32-byte header, one
 * 32-byte descriptor per field ended by the byte 0x0D, then one fixed-length record per shape,
 * each a deletion flag byte followed by the fields' text.
 */
public class DBFReaderJGeom {

  private RandomAccessFile dbf;
  private int numRecords;
  private int headerLength;
  private int recordLength;
  private String[] fieldNames;
  private byte[] fieldTypes;
  private int[] fieldLengths;
  private int[] fieldDecimals;

  public DBFReaderJGeom(String shapefileName) throws IOException {
    dbf = new RandomAccessFile(shapefileName + ".dbf", "r");
    byte[] start = new byte[32];
    dbf.readFully(start);
    ByteBuffer b = ByteBuffer.wrap(start).order(ByteOrder.LITTLE_ENDIAN);
    numRecords = b.getInt(4);
    headerLength = b.getShort(8) & 0xFFFF;
    recordLength = b.getShort(10) & 0xFFFF;
    byte[] header = new byte[headerLength];
    dbf.seek(0);
    dbf.readFully(header);
    int n = 0;
    while (header[32 + 32 * n] != 0x0D) {
      n++;
    }
    fieldNames = new String[n];
    fieldTypes = new byte[n];
    fieldLengths = new int[n];
    fieldDecimals = new int[n];
    for (int i = 0; i < n; i++) {
      int at = 32 + 32 * i;
      // the name takes up to 11 bytes, ended by a zero byte when shorter
      String name = new String(header, at, 11, StandardCharsets.ISO_8859_1);
      fieldNames[i] = name.indexOf(0) < 0 ? name : name.substring(0, name.indexOf(0));
      fieldTypes[i] = header[at + 11];
      fieldLengths[i] = header[at + 16] & 0xFF;
      fieldDecimals[i] = header[at + 17] & 0xFF;
    }
  }

  public int numFields() {
    return fieldNames.length;
  }

  public int numRecords() {
    return numRecords;
  }

  /** The dBASE type byte: C text, N number, F float, D date (YYYYMMDD), L logical. */
  public byte getFieldType(int field) {
    return fieldTypes[field];
  }

  public String getFieldName(int field) {
    return fieldNames[field];
  }

  public int getFieldLength(int field) {
    return fieldLengths[field];
  }

  public int getFieldDecimal(int field) {
    return fieldDecimals[field];
  }

  /**
   * The text of each field of record recordIndex (0-based), as stored: text padded with blanks
   * on the right, numbers on the left. The deletion flag is not looked at.
   */
  public String[] getRecord(int recordIndex) throws IOException {
    byte[] record = new byte[recordLength];
    dbf.seek(headerLength + (long) recordIndex * recordLength);
    dbf.readFully(record);
    String[] values = new String[fieldNames.length];
    int at = 1;
    for (int i = 0; i < values.length; i++) {
      values[i] = new String(record, at, fieldLengths[i], StandardCharsets.ISO_8859_1);
      at += fieldLengths[i];
    }
    return values;
  }

  public void closeDBF() throws IOException {
    dbf.close();
  }
}
