/*
 * Loads a Shapefile into an Oracle Spatial table. main parses flag/value arguments into static
 * fields, opens a JDBC connection with autocommit off, and reads the shape type, measure range and
 * Z range from the shapefile header. From these it builds SDO_DIM_ARRAY literals for the dimension
 * count. Unless -a is given, prepareTableForData then drops and recreates the table and its
 * USER_SDO_GEOM_METADATA row from those same static fields and dimArray, so dimArray must be built
 * before that call. Each record becomes a Hashtable of attribute values plus a JGeometry and is
 * bound into one of two prepared INSERTs, with polygon shape types wrapped in
 * SDO_MIGRATE.TO_CURRENT. Inserts are committed in batches, and SQL failures are counted instead
 * of ending the run.
 */
package oracle.spatial.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * This program takes a Shapefile and converts it into an Oracle Spatial table,
 * storing each Shapefile Feature as JGeometry feature into the MDSYS.SDO_GEOMETRY format in
 * the database. It requires a spatial jar file containing JGeometry (e.g., sdoapi.jar)
 * in addition to the Oracle JDBC driver (e.g., ojdbc14.jar) in the classpath.
 */
public class SampleShapefileToJGeomFeature {

  /**
   * Connection settings come from -h, -p, -s, -u and -d; main exits with status 1 if any of them
   * is missing, so they are non-null once the connection is opened.
   */
  private static String m_host;
  private static String m_port;
  private static String m_sid;
  private static String m_user;
  private static String m_password;
  /**
   * Spliced unquoted into the DROP, CREATE and INSERT text, and upper-cased wherever it is written
   * to or matched in the metadata table.
   */
  private static String m_tableName;
  private static String m_shapefileName;
  /**
   * Null means no ID column. When set, every INSERT gets an extra leading placeholder filled with
   * the record index plus m_start_id.
   */
  private static String m_idName = null;
  /**
   * 0 means unknown: the geodetic lookup is skipped, the default bounds are kept and the metadata
   * SRID is written as NULL.
   */
  private static int m_srid = 0;
  private static String geomMetaDataTable = "user_sdo_geom_metadata";
  /**
   * The schema text names the geometry column "geometry"; replaceAllWords renames it to this
   * value, and the upper-cased value is written to the metadata row.
   */
  private static String m_geom = "geometry";
  /**
   * Bounds are kept as strings because they are concatenated directly into SDO_DIM_ELEMENT SQL
   * text; the defaults cover -180..180 by -90..90.
   */
  private static String min_x = "-180";
  private static String min_y = "-90";
  private static String max_x = "180";
  private static String max_y = "90";
  /**
   * m_tolerance goes into dimArray, which is written to the metadata. mg_tolerance goes only into
   * dimArrayMig, which is passed to TO_CURRENT in the polygon insert.
   */
  private static String m_tolerance = "0.05";
  private static String mg_tolerance = "0.000000005";
  /**
   * Record i gets ID i + m_start_id; for example, -n 100 gives 100, 101, 102 and so on.
   */
  private static int m_start_id = 1;
  /**
   * -1 means commit every 1000 records. A positive n commits every n records. Any value is
   * followed by one final commit. The value is used as a modulus, so 0 would throw
   * ArithmeticException.
   */
  private static int m_commit_interval = -1;
  /**
   * Both arrays are set in main once the dimension count is known. They stay null if the count is
   * not 0, 2, 3 or 4.
   */
  private static String dimArray = null;
  private static String dimArrayMig = null;
  /**
   * These flags turn false once -x or -y is parsed. While a flag stays true and the SRID is
   * non-zero and non-geodetic, that axis takes its bounds from the shapefile MBR.
   */
  private static boolean defaultX = true;
  private static boolean defaultY = true;

  public static void main(String[] args) throws Exception {

    String error = "The following key/value is missing: ";
    HashMap userArgs = new HashMap();
    Vector argVec = new Vector();

    // Set to 1 by -a, the only flag that takes no value; 1 skips table and metadata recreation.
    int append = 0;

    // ***************
    //
    // Get User Input
    //
    // ***************

    if (args.length <= 1) {
      // With zero or one argument, no set of required key/value pairs can be present, so usage is
      // printed and the program exits with status 1.
      System.err.println("USAGE: "
          + "java -cp [ORACLE_HOME]/jdbc/lib/ojdbc14.jar;./sdoutl.jar;./sdoapi.jar "
          + "SampleShapefileToJGeomFeature " + "-h db_host " + "-p db_port "
          + "-s db_sid " + "-u db_username " + "-d db_password "
          + "-t db_table " + "-f shapefile_name "
          + "[-i table_id_column_name]" + "[-r srid]"
          + "[-g db_geometry_column]" + "[-x max_x,min_x]" + "[-y max_y,min_y]"
          + "[-o tolerance]");
      System.out.println("Usage explanation (parameters used):");
      System.out.println("<-h>: Host machine with existing Oracle database");
      System.out
          .println("<-p>: Host machine's port with existing Oracle database"
              + " (e.g. 1521)");
      System.out.println("<-s>: Host machine's SID with existing Oracle "
          + "database");
      System.out.println("<-u>: Database user");
      System.out.println("<-d>: Database user's password");
      System.out.println("<-t>: Table name for the result");
      System.out.println("<-f>: File name of an input Shapefile (without " +
           "extension)");
      System.out.println("[-i]: Column name for unique numeric ID; if " +
              "required");
      System.out.println("[-r]: Valid Oracle SRID for coordinate system; " +
              "use 0 if unknown");
      System.out.println("[-g]: Preferred or valid SDO_GEOMETRY column name");
      System.out.println("[-x]: Bounds for the X dimension; use " +
                         "-180,180 if unknown");
      System.out.println("[-y]: Bounds for the Y dimension; use -90,90 if " +
           "unknown");  
      System.out.println("[-o]: Load tolerance fields (x and y) in " +
              "metadata, if not specified, tolerance fields are 0.05");
      System.out.println("[-a]: Append shapefile data to an existing table");
      System.out.println("[-n]: Start ID for column specified in -i " +
                         "parameter");
      System.out.println("[-c]: Commit interval. Default, only commits at the " +
                            "end of a run.");
      System.exit(1);
    } else {
      // The arguments are copied into a Vector so that a single Enumeration can pull a key and
      // then its value within each loop pass.
      for (int i = 0; args.length > i; i++) {
        argVec.add(i, args[i]);
      }
      // Each pass takes a key and then its value. For example, "-h db -a -p 1521" gives {-h=db,
      // -p=1521} and append=1. A trailing key with no value makes nextElement throw, which is
      // caught and exits. A repeated key keeps its last value.
      for (Enumeration e = argVec.elements(); e.hasMoreElements();) {
        String key = "";
        String value = "";
        try {
          key = (String) e.nextElement();
          // -a is checked before reading a value, so it consumes only itself.
          if (key.equals("-a")) {
        	append = 1;
            continue;
          }
          value = (String) e.nextElement();
          if (key != null && value != null) {
            userArgs.put(key, value);
          }
        } catch (Exception e1) {
          System.out
              .println("One of your key-value pairs failed.  Please try again");
          System.exit(1);
        }
      }
    }

    // user arguments
    if (userArgs.containsKey("-h")) {
      // Each required key is echoed and stored. A missing key prints the error prefix with the
      // expected pair and exits with status 1.
      System.out.println("host: " + userArgs.get("-h"));
      m_host = (String) userArgs.get("-h");
    } else {
      System.out.println(error + "-h db_host");
      System.exit(1);
    }
    if (userArgs.containsKey("-p")) {
      System.out.println("port: " + userArgs.get("-p"));
      m_port = (String) userArgs.get("-p");
    } else {
      System.out.println(error + "-p db_port");
      System.exit(1);
    }
    if (userArgs.containsKey("-s")) {
      System.out.println("sid: " + userArgs.get("-s"));
      m_sid = (String) userArgs.get("-s");
    } else {
      System.out.println(error + "-s db_sid");
      System.exit(1);
    }
    
    if (userArgs.containsKey("-u")) {
      System.out.println("db_username: " + userArgs.get("-u"));
      m_user = (String) userArgs.get("-u");
    } else {
      System.out.println(error + "-u db_username");
      System.exit(1);
    }
    if (userArgs.containsKey("-d")) {
      System.out.println("db_password: ****");
      m_password = (String) userArgs.get("-d");
    } else {
      System.out.println(error + "-d password");
      System.exit(1);
    }
    if (userArgs.containsKey("-t")) {
      System.out.println("db_tablename: " + userArgs.get("-t"));
      m_tableName = (String) userArgs.get("-t");
    } else {
      System.out.println(error + "-t tablename");
      System.exit(1);
    }
    if (userArgs.containsKey("-f")) {
      System.out.println("shapefile_name: " + userArgs.get("-f"));
      m_shapefileName = (String) userArgs.get("-f");
    } else {
      System.out.println(error + "-f shapefile_name");
      System.exit(1);
    }
    if (userArgs.containsKey("-i")) {
      System.out.println("table_id_column_name: " + userArgs.get("-i"));
      m_idName = (String) userArgs.get("-i");
    }
    if (userArgs.containsKey("-r")) {
      System.out.println("SRID: " + userArgs.get("-r"));
      // parseInt throws NumberFormatException on non-numeric input, and nothing in main catches
      // it.
      m_srid = Integer.parseInt((String) userArgs.get("-r"));
    }
    if (userArgs.containsKey("-g")) {
      System.out.println("db_geometry_column: " + userArgs.get("-g"));
      m_geom = (String) userArgs.get("-g");
    }
    if (userArgs.containsKey("-x")) {
      System.out.println("X: " + userArgs.get("-x"));
      // The first comma token goes to min_x and the second to max_x; "-x -10,10" gives min_x=-10
      // and max_x=10. A single token makes the second nextToken throw. With four tokens, the last
      // pair wins.
      StringTokenizer token = new StringTokenizer((String) userArgs.get("-x"),
          ",");
      while (token.hasMoreTokens()) {
        min_x = token.nextToken();
        max_x = token.nextToken();
        defaultX = false;
      }
    }
    if (userArgs.containsKey("-y")) {
      System.out.println("Y: " + userArgs.get("-y"));
      // Same parsing as -x: the first token is min_y and the second is max_y.
      StringTokenizer token = new StringTokenizer((String) userArgs.get("-y"),
          ",");
      while (token.hasMoreTokens()) {
        min_y = token.nextToken();
        max_y = token.nextToken();
        defaultY = false;
      }
    }
    if (userArgs.containsKey("-o")) {
      System.out.println("tolerance: " + userArgs.get("-o"));
      m_tolerance = (String) userArgs.get("-o");
    }
    if (userArgs.containsKey("-n")) {
      System.out.println("start_id: " + userArgs.get("-n"));
      // Only matters when -i is also given, because the record ID is built only in the ID branch.
      m_start_id = Integer.parseInt((String) userArgs.get("-n"));
    }
    if (userArgs.containsKey("-c")) {
    	System.out.println("commit_interval: " + userArgs.get("-c"));
        // Must be positive (see m_commit_interval); parseInt failures are not caught.
        m_commit_interval = Integer.parseInt((String) userArgs.get("-c"));
    }

    // *************************
    // Connect to Oracle10g DB
    // *************************

    System.out.println("Connecting to Oracle10g using...");
    // The password is echoed as asterisks, as it was above.
    System.out.println(m_host + ", " + m_port + ", " + m_sid + ", "
        + m_user + ", " + "****" + ", " + m_tableName + ", "
        + m_shapefileName + ", " + m_idName + ", " + m_srid);
    OracleConnection conn = null;
    String dbURL = "jdbc:oracle:thin:@ " + m_host + ":" + m_port + ":" + m_sid;
    try {
      // The driver is registered explicitly before getConnection. Any connection failure prints
      // the stack trace and exits with status 1.
      DriverManager.registerDriver(new OracleDriver());
      conn = (OracleConnection) DriverManager.getConnection(dbURL, m_user,
          m_password);
      // With autocommit off, nothing is committed until the explicit commits in the record loop
      // and after it. Failed inserts are skipped, not rolled back with their batch.
      conn.setAutoCommit(false);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

    // ***************************************
    // Read the Shapefile data into JGeometry
    // ***************************************

    // Set up file readers
    DBFReaderJGeom dbf = new DBFReaderJGeom(m_shapefileName);
    // The DBF and SHP readers are opened on the same base name, without an extension, so record i
    // in one matches record i in the other.
    ShapefileReaderJGeom shp = new ShapefileReaderJGeom(m_shapefileName);
    ShapefileFeatureJGeom shpFeat = new ShapefileFeatureJGeom();

    // Get MBR and dimension information
    int iShapeType = shp.getShpFileType();
    // The measure range is read before maxM is normalised below.
    double minM = shp.getMinMeasure();
    double maxM = shp.getMaxMeasure();
    // measures at or below -1E39 mean "no data"
    if (maxM <= -1E39) {
      // NaN is what getShpDims receives, and what the 3D branch below tests to choose Z over M.
      maxM = Double.NaN;
    }
    double minZ = shp.getMinZ();
    double maxZ = shp.getMaxZ();

    // for non-geodetic SRIDs, default bounds come from the Shapefile MBR
    if (defaultX && m_srid != 0) {
      // A count of 0 means the SRID is not in MDSYS.GEODETIC_SRIDS. The X bounds are then replaced
      // by the shapefile MBR; for a geodetic SRID the degree defaults stay.
      String sql = "SELECT COUNT(*) cnt FROM MDSYS.GEODETIC_SRIDS WHERE srid " +
      "= ?";
      PreparedStatement pstmt = conn.prepareStatement (sql);
      pstmt.setInt(1,m_srid);
      ResultSet rset;
      rset = pstmt.executeQuery();
      // The if has no braces, so pstmt.close on the later line runs whether or not a row came
      // back.
      if (rset.next()) 
         if (rset.getInt ("cnt") == 0) {
            min_x = String.valueOf(shp.getMinX());
            max_x = String.valueOf(shp.getMaxX());
         }
         pstmt.close();
    }
    // The same geodetic check is repeated independently for Y, because -x and -y can be given
    // separately.
    if (defaultY && m_srid != 0) {
      String sql = "SELECT COUNT(*) cnt FROM MDSYS.GEODETIC_SRIDS WHERE srid " +
      "= ?";
      PreparedStatement pstmt = conn.prepareStatement (sql);
      pstmt.setInt(1,m_srid);
      ResultSet rset;
      rset = pstmt.executeQuery();
      if (rset.next()) 
         if (rset.getInt ("cnt") == 0) {
           min_y = String.valueOf(shp.getMinY());
           max_y = String.valueOf(shp.getMaxY());
         }
         pstmt.close();
    }

    // The dimension count depends on the shape type and on whether maxM was turned into NaN above.
    int iDimCount = shp.getShpDims(iShapeType, maxM);

    // Counts 0 and 2 both give an XY array. For example, with no -x/-y and SRID 0:
    // SDO_DIM_ELEMENT('X', -180, 180, 0.05). A count of 3 gives XYZ when maxM is NaN and XYM
    // otherwise, and a count of 4 gives XYZM.
    if (iDimCount == 2 || iDimCount == 0) {
      dimArray = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + m_tolerance + "))";
      // Same bounds as dimArray but with mg_tolerance; it is used only in the TO_CURRENT call of
      // the polygon insert.
      dimArrayMig = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + mg_tolerance + "))";
    } else if ((iDimCount == 3) && Double.isNaN(maxM)) {
      // 3D with Z
      dimArray = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Z', " + minZ + ", " + maxZ + ", "
          + m_tolerance + "))";
      dimArrayMig = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Z', " + minZ + ", " + maxZ + ", "
          + mg_tolerance + "))";
    } else if (iDimCount == 3) {
      // 3D with M
      dimArray = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('M', " + minM + ", " + maxM + ", "
          + m_tolerance + "))";
      dimArrayMig = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('M', " + minM + ", " + maxM + ", "
          + mg_tolerance + "))";
    } else if (iDimCount == 4) {
      // 4D
      dimArray = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Z', " + minZ + ", " + maxZ + ", "
          + m_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('M', " + minM + ", " + maxM + ", "
          + m_tolerance + "))";
      dimArrayMig = "MDSYS.SDO_DIM_ARRAY("
          + "MDSYS.SDO_DIM_ELEMENT('X', " + min_x + ", " + max_x + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Y', " + min_y + ", " + max_y + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('Z', " + minZ + ", " + maxZ + ", "
          + mg_tolerance + "), "
          + "MDSYS.SDO_DIM_ELEMENT('M', " + minM + ", " + maxM + ", "
          + mg_tolerance + "))";
    }

    // Remove old/build new table
    if (append == 0) {
    	// Runs only after dimArray has been built, because it writes that literal into the
    	// metadata row.
    	prepareTableForData(conn, dbf, shpFeat, shp);
    }
    else {
    	System.out.println("Appending to existing table\n");
    }

    // Load Shapefile data
    int failCount = 0;
    // Record count and field count come from the DBF, so the loop below covers every DBF row.
    int numfields = dbf.numFields();
    int numrecords = dbf.numRecords();
    // Field types are read once and passed to each fromRecordToFeature call.
    byte[] fieldTypes = new byte[numfields];
    int fieldCount;
    Hashtable feature;

    // determine field types
    for (int i = 0; i < numfields; i++) {
      fieldTypes[i] = dbf.getFieldType(i);
    }

    // find Oracle column name for use with Hashtable and prepared statement
    String[] oraFieldNames;
    feature = null;
    oraFieldNames = null;
    // grab first feature to get column count
    int cols = shpFeat
        .fromRecordToFeature(dbf, shp, fieldTypes, numfields, 0, m_srid).size();

    // Both INSERTs list no column names, so values bind in table column order: the optional ID,
    // then the attributes, then the geometry.
    String sqlinsert = "INSERT INTO " + m_tableName + " VALUES";
    String sqlinsertMig = "INSERT INTO " + m_tableName + " VALUES";
    if (m_idName == null) {
      sqlinsert = sqlinsert + "(";
      sqlinsertMig = sqlinsertMig + "(";
    } else {
      sqlinsert = sqlinsert + "(?,";
      sqlinsertMig = sqlinsertMig + "(?,";
    }
    // Example: with -i set and cols=3, sqlinsert becomes "INSERT INTO T VALUES(?, ?, ?, ?)".
    for (fieldCount = 0; fieldCount < cols; fieldCount++) {
      if (fieldCount == 0) {
        sqlinsert = sqlinsert + " ?";
        sqlinsertMig = sqlinsertMig + " ?";
      } else {
        sqlinsert = sqlinsert + ", ?";
        sqlinsertMig = sqlinsertMig + ", ?";
      }
    }
    // Only sqlinsert is closed here. sqlinsertMig still ends in its last "?", which the next
    // statement cuts off and replaces with MDSYS.SDO_MIGRATE.TO_CURRENT(?, dimArrayMig) plus the
    // closing parenthesis. For example, "(?, ?, ?" becomes "(?, ?, MDSYS.SDO_MIGRATE.TO_CURRENT(?,
    // ...))".
    sqlinsert = sqlinsert + ")";
    // the last placeholder (geometry) is wrapped in SDO_MIGRATE.TO_CURRENT
    sqlinsertMig = sqlinsertMig.substring(0,sqlinsertMig.length()-1) + 
                  "MDSYS.SDO_MIGRATE.TO_CURRENT(?, " + dimArrayMig + "))";

    // The order of oraFieldNames sets the bind positions and the Hashtable keys used for each
    // record.
    oraFieldNames = shpFeat.getOraFieldNames(dbf, fieldTypes, numfields);
    PreparedStatement pstmt = conn.prepareStatement(sqlinsert);
    PreparedStatement cstmt = conn.prepareStatement("COMMIT");
    // Prepared once and reused for every polygon record; pstmt handles all other shape types.
    PreparedStatement mstmt = conn.prepareStatement(sqlinsertMig);

    STRUCT sdostruct = null;
    JGeometry geom = null;

    for (int i = 0; i < numrecords; i++) {
      // Progress is printed every tenth record, using 1-based numbering.
      if ((i + 1) % 10 == 0) {
        System.out.println("Converting record #" + (i + 1));
      }
      // Each record is read again on its own pass, including record 0, which was already read once
      // for sizing.
      feature = shpFeat.fromRecordToFeature(dbf, shp, fieldTypes, numfields, i, m_srid);

      // With no ID column, the attributes bind from position 1.
      if (m_idName == null) {
        try {
        	// Polygon types (5, 15, 25) are stored through SDO_MIGRATE.TO_CURRENT
        	if ((iShapeType == 5) || (iShapeType == 15) || (iShapeType == 25)) {
        		// Only String, Integer and Double values can be bound. Anything else, including a
        		// missing key that returns null, throws RuntimeException. The SQLException handler
        		// does not catch that, so it ends the whole run.
        		for (int k = 0; k < oraFieldNames.length; k++) {
        			if (feature.get(oraFieldNames[k]) instanceof String) {
        				mstmt.setString((k + 1), (String) feature.get(oraFieldNames[k]));
        			} else if (feature.get(oraFieldNames[k]) instanceof Integer) {
        				mstmt.setInt((k + 1), (Integer) feature.get(oraFieldNames[k]));
        			} else if (feature.get(oraFieldNames[k]) instanceof Double) {
        				mstmt.setDouble((k + 1), (Double) feature.get(oraFieldNames[k]));
        			} else {
        				throw new RuntimeException("Unsupported Column Type");
        			}
        		}   
             
        		// Build geometry
        		geom = (JGeometry) (feature.get("geometry"));
        		// Storing JGEOMETRY must be last in the arg list
        		sdostruct = JGeometry.store(geom, conn);
        		// The geometry takes the last placeholder, which in mstmt is the first argument of
        		// TO_CURRENT.
        		mstmt.setObject(oraFieldNames.length + 1, sdostruct);
        		// Execute the Prepared Statement
        		mstmt.executeUpdate();
        	} else {
        		// Same binding as the polygon path, but on pstmt, whose last placeholder takes the
        		// geometry directly.
        		for (int k = 0; k < oraFieldNames.length; k++) { 	// Else storing normally
        			if (feature.get(oraFieldNames[k]) instanceof String) {
        				pstmt.setString((k + 1), (String) feature.get(oraFieldNames[k]));
        			} else if (feature.get(oraFieldNames[k]) instanceof Integer) {
        				pstmt.setInt((k + 1), (Integer) feature.get(oraFieldNames[k]));
        			} else if (feature.get(oraFieldNames[k]) instanceof Double) {
        				pstmt.setDouble((k + 1), (Double) feature.get(oraFieldNames[k]));
        			} else {
        				throw new RuntimeException("Unsupported Column Type");
        			}
        		}
        		
        		// Build geometry
        		geom = (JGeometry) (feature.get("geometry"));
        		// Storing JGEOMETRY must be last in the arg list
        		sdostruct = JGeometry.store(geom, conn);
        		pstmt.setObject(oraFieldNames.length + 1, sdostruct);
        		// Execute the Prepared Statement
        		pstmt.executeUpdate();
        	}
        } catch (SQLException e) { // To catch problems with geometry
          // Only SQLException lands here. The record is skipped and counted, and the loop
          // continues with the next record.
          failCount++;
          System.out
              .println(e + "\nRecord #" + (i + 1) + " not converted.");
        }
      } else {
        // The ID follows the record index, not the number of successful inserts. With -n 500,
        // record i=9 gets 509, and failed records leave gaps.
        int record_id = i + m_start_id;
        try {
    	  // Polygon types (5, 15, 25) are stored through SDO_MIGRATE.TO_CURRENT
    	  if ((iShapeType == 5) || (iShapeType == 15) || (iShapeType == 25)) {
    		// The ID takes position 1, so each attribute shifts to k+2 and the geometry to
    		// length+2.
    		mstmt.setInt(1, record_id);
    		for (int k = 0; k < oraFieldNames.length; k++) {
    			if (feature.get(oraFieldNames[k]) instanceof String) {
    				mstmt.setString((k + 2), (String) feature
    					.get(oraFieldNames[k]));
    			} else if (feature.get(oraFieldNames[k]) instanceof Integer) {
    				mstmt.setInt((k + 2), (Integer) feature.get(oraFieldNames[k]));
    			} else if (feature.get(oraFieldNames[k]) instanceof Double) {
    				mstmt.setDouble((k + 2), (Double) feature.get(oraFieldNames[k]));
    			} else {
    				throw new RuntimeException("Unsupported Column Type");
    			}
    		}
    		// Build geometry
    		geom = (JGeometry) (feature.get("geometry"));
            // Storing JGEOMETRY must be last in the arg list
            sdostruct = JGeometry.store(geom, conn);
            // The geometry is again the last bind, here at position oraFieldNames.length + 2.
            mstmt.setObject(oraFieldNames.length + 2, sdostruct);
            // Execute the Prepared Statement
            mstmt.executeUpdate();
    	  } else {																// else stored normally
    		// Replacing ID placeholder with actual value
    		pstmt.setInt(1, record_id);
            // Same type dispatch as above; unsupported types again end the run.
            for (int k = 0; k < oraFieldNames.length; k++) {
               if (feature.get(oraFieldNames[k]) instanceof String) {
                  pstmt.setString((k + 2), (String) feature
                    .get(oraFieldNames[k]));
               } else if (feature.get(oraFieldNames[k]) instanceof Integer) {
                  pstmt.setInt((k + 2), (Integer) feature.get(oraFieldNames[k]));
               } else if (feature.get(oraFieldNames[k]) instanceof Double) {
                  pstmt.setDouble((k + 2), (Double) feature.get(oraFieldNames[k]));
               } else {
                 throw new RuntimeException("Unsupported Column Type");
               }
            }
    		// Build geometry
    		geom = (JGeometry) (feature.get("geometry"));
            // Storing JGEOMETRY must be last in the arg list
            sdostruct = JGeometry.store(geom, conn);
            pstmt.setObject(oraFieldNames.length + 2, sdostruct);
            // Execute the Prepared Statement
            pstmt.executeUpdate();
    	  }
        } catch (SQLException e) { // To catch problems with geometry
          failCount++;
          System.out.println(e + "\nRecord #" + (i + 1) + " not converted.");
        }
      }
      // Default batching: with 2500 records, commits happen after records 1000 and 2000, and the
      // final commit covers the rest. With -c 250, commits happen after every 250 records.
      if (m_commit_interval == -1) {
        if ((i+1)%1000 == 0) {
          conn.commit();
        }
      }
      else if((i+1)%m_commit_interval == 0) {
        conn.commit();
      }
    }
    // This final commit covers any records past the last full batch, and it also runs in append
    // mode.
    conn.commit();
    dbf.closeDBF();
    shp.closeShapefile();

    // Close statements
    pstmt.close();
    mstmt.close();
    cstmt.close();
    // The readers are closed before the connection, after the final commit.
    conn.close();

    // *************************************
    // Report success/failure of conversion
    // *************************************

    if (failCount > 0) {
      // Converted is reported as numrecords minus SQL failures; a RuntimeException would already
      // have ended the run before this point.
      System.out.println(failCount + " record(s) not converted.");
    }
    System.out.println((numrecords - failCount) + " record(s) converted.");
    System.out.println("Done.");

  } // end main()

  // *******************************************************************
  // * PrepareTableForData()
  // * 1. Remove a table that has the same name as one specified
  // * 2. Delete any entry in USER_SDO_GEOM_METADATA table
  // * 3. Construct the SQL DDL for table creation and construct it
  // * 4. Perform an INSERT statement into USER_SDO_GEOM_METADATA
  // *******************************************************************
  protected static void prepareTableForData(Connection clientConn,
      DBFReaderJGeom dbf, ShapefileFeatureJGeom shpFeat, ShapefileReaderJGeom shp)
      throws IOException, SQLException {
    // First clean the database by removing the table
    System.out.println("Dropping old table...");

    // One Statement variable is reused for each step. Each step catches its own SQLException, so a
    // failure in one step does not stop the later steps.
    Statement stmt = null;

    // On a first load the table does not exist, so DROP fails; the error is printed and
    // preparation continues.
    try {
      stmt = clientConn.createStatement();

      // Drop the table
      stmt.executeUpdate("DROP TABLE " + m_tableName);

      stmt.close();
    } catch (SQLException e) {
      System.out.println(e);
      if (stmt != null) stmt.close();
    }

    // Delete metadata if it exists
    try {
      // Matches on the upper-cased table name, the same form the metadata insert below writes.
      stmt = clientConn.createStatement();

      // Drop the object from USER_SDO_GEOM_METADATA string
      stmt.executeUpdate("DELETE FROM " + geomMetaDataTable
          + " WHERE table_name = " + "'" + m_tableName.toUpperCase() + "'");

      stmt.close();
    } catch (SQLException e) {
      System.out.println(e);
    }

    // Next, create a table with DBF info without details on geom column
    try {

      // Build table schema definition
      String sqlcollist = replaceAllWords(shpFeat.getRelSchema(dbf, m_idName),
          "geometry", m_geom);

      // Create the table
      System.out.println("Creating new table...");

      // The schema from getRelSchema names the geometry column "geometry". replaceAllWords
      // renames just that whole word to m_geom and leaves the type name MDSYS.SDO_GEOMETRY alone.
      stmt = clientConn.createStatement();

      // Build the create table sql
      String sqlcreate = "CREATE TABLE " + m_tableName + " (" + sqlcollist
          + ")";

      // Create the table
      stmt.executeUpdate(sqlcreate);

      // If CREATE fails, for example because the table still exists, the error is printed and the
      // metadata insert is still attempted.
      stmt.close();
    } catch (SQLException e2) {
      System.out.println(e2);
    }

    // Finally, create metadata
    if (m_srid != 0) {
      // If SRID exists
      try {

        // With a known SRID, the metadata row stores it next to dimArray.
        stmt = clientConn.createStatement();

        // Build the insert into USER_SDO_GEOM_METADATA statement string
        String sqlinsert1 = "INSERT INTO " + geomMetaDataTable
        + " VALUES ('" + m_tableName.toUpperCase() + "', '" + m_geom.toUpperCase()
        + "', " + dimArray + ", " + m_srid + ")";

        // Insert the metadata
        stmt.executeUpdate(sqlinsert1);

        stmt.close();
      } catch (SQLException e) {
        System.out.println(e);
      }
    } else {
      // If SRID does not exist
      try {

        // With SRID 0, the metadata row stores NULL for the SRID.
        stmt = clientConn.createStatement();

        // Build the insert into USER_SDO_GEOM_METADATA statement string
        String sqlinsert2 = "INSERT INTO " + geomMetaDataTable
        + " VALUES ('" + m_tableName.toUpperCase() + "', '" + m_geom.toUpperCase()
        + "', " + dimArray + ", NULL)";

        // Insert metadata
        stmt.executeUpdate(sqlinsert2);

        stmt.close();
      } catch (SQLException e) {
        System.out.println(e);
      }
    }

  } // end prepareTableForData()

   // Replaces whole tokens equal to cur_word with new_word
   static String replaceAllWords(String str, String cur_word, String new_word) {
      // Passing true keeps the delimiters as tokens, so the input is rebuilt with the same
      // punctuation and spaces. "geometry MDSYS.SDO_GEOMETRY" splits into "geometry", " ",
      // "MDSYS", ".", "SDO_GEOMETRY". Matching is exact and case-sensitive, so "GEOMETRY" is left
      // as it is. An empty input returns "".
      String result = "";
      StringTokenizer tokenizer = new StringTokenizer( str, "+-*/(),. ", true);
      while (tokenizer.hasMoreTokens()) {
         String word = tokenizer.nextToken();
         if (word.equals (cur_word)) 
            result += new_word;
         else
            result += word;
      }
      return result;
   }

} // end SampleShapefileToJGeomFeature()
