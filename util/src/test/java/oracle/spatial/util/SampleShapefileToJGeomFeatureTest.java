/*
 * Runs the shapefile loader as a child process against an H2 TCP server started once for the
 * class, then reads the loaded tables and user_sdo_geom_metadata back through one shared JDBC
 * connection. run builds and starts the command, load adds the connection and table keys every run
 * needs, and rows with text flattens each result row into one string, which is compared with
 * expected lists. The server and connection are shared by all tests, so each test writes its own
 * tables, except that numbersRowsAndAppends relies on its second load appending to the ROADS table
 * made by its first.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.STRUCT;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the loader on the sample shapefiles of examples/ (points, lines, and parcels: a polygon
 * with a hole and a two-part polygon) against a stand-in database server started in this JVM.
 * Each run is a child JVM: the loader keeps its options in static fields and calls System.exit.
 */
class SampleShapefileToJGeomFeatureTest {

    static Server server;
    static Connection conn;

    @BeforeAll
    static void startServer() throws Exception {
        // A fresh temporary directory holds the database files, so no table from an earlier run of
        // the class exists.
        Path dir = Files.createTempDirectory("util");
        // Port 0 lets the server choose a free port, which getPort reports to both the connection
        // and the loader's -p key; -ifNotExists lets the first connection create the database
        // "util".
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.toString(), "-ifNotExists").start();
        // Host, port, sid "util" and user match what load passes to the loader, so this connection
        // sees the tables the child creates.
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + server.getPort() + ":util", "LOADER", "x");
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The connection is closed before the server that serves it is stopped.
        conn.close();
        server.stop();
    }

    /** The loader's exit status, a new line, then what it printed. */
    static String run(String... args) throws Exception {
        // The child uses the test JVM's java executable and class path, so it finds the loader and
        // the same driver classes, and its System.exit ends only the child.
        List command = new ArrayList(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), SampleShapefileToJGeomFeature.class.getName()));
        command.addAll(List.of(args));
        // Merging standard error into the output puts usage text and errors in the returned
        // string; reading all output before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A successful load gives, for example, "0\n" followed by lines ending in "3 record(s)
        // converted.\nDone.".
        return p.waitFor() + "\n" + out;
    }

    /** Loads shapefile (examples/name or a path) into table with the required keys and more. */
    static String load(String table, String shapefile, String... more) throws Exception {
        // A name without "/" becomes a path under ../examples, e.g. "points" gives
        // "../examples/points"; the path has no extension because the readers append .shp, .shx
        // and .dbf.
        List args = new ArrayList(List.of("-h", "localhost", "-p", "" + server.getPort(), "-s", "util",
            "-u", "LOADER", "-d", "x", "-t", table, "-f", shapefile.contains("/") ? shapefile : "../examples/" + shapefile));
        args.addAll(List.of(more));
        return run((String[]) args.toArray(new String[0]));
    }

    /** Each row as its columns' text, a geometry as its attributes, an array as its elements. */
    static List rows(String sql, Object... params) throws Exception {
        PreparedStatement stmt = conn.prepareStatement(sql);
        // JDBC parameter indexes start at 1.
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        ResultSet rs = stmt.executeQuery();
        List rows = new ArrayList();
        while (rs.next()) {
            String row = "";
            // Columns are joined by single spaces, so a value holding spaces, such as "Road 1",
            // blurs column boundaries in the text.
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row += (i > 1 ? " " : "") + text(rs.getObject(i));
            }
            rows.add(row);
        }
        stmt.close();
        return rows;
    }

    static String text(Object value) throws Exception {
        // A geometry's attributes (type, SRID, point, element info, ordinates) are printed with
        // deepToString.
        if (value instanceof STRUCT) {
            return Arrays.deepToString(((STRUCT) value).getAttributes());
        }
        // An array's elements are turned to text recursively and concatenated with no separator.
        if (value instanceof Array) {
            String text = "";
            for (Object element : (Object[]) ((Array) value).getArray()) {
                text += text(element);
            }
            return text;
        }
        // A SQL NULL comes back as "null".
        return String.valueOf(value);
    }

    static List metadata(String table) throws Exception {
        return rows("SELECT column_name, diminfo, srid FROM user_sdo_geom_metadata WHERE table_name = ?", table);
    }

    static void assertRan(String expected, String out) {
        // Exit status 0 must be the first line; the child's output is the failure message, so a
        // failing test shows what the loader printed.
        assertTrue(out.startsWith("0\n") && out.contains(expected), out);
    }

    @Test
    void loadsPointsAndLines() throws Exception {
        assertRan("3 record(s) converted.\nDone.", load("POINTS", "points"));
        assertEquals(List.of(
            "Alpha 120 12.5 0.25 20240131 [2001, null, [1.5, 2.5, NaN], null, null]",
            "Beta -7 -3.75 1234.5678 19991231 [2001, null, [-3.0, 4.25, NaN], null, null]",
            "Gamma 0 0.0 0 null [2001, null, [100.0, -50.0, NaN], null, null]"),
            rows("SELECT * FROM points"));
        // Without -r the SRID is null and the bounds default to -180..180 and -90..90 with
        // tolerance 0.05.
        assertEquals(List.of("GEOMETRY [X, -180.0, 180.0, 0.05][Y, -90.0, 90.0, 0.05] null"), metadata("POINTS"));

        assertRan("2 record(s) converted.\nDone.", load("LINES", "lines"));
        // Road 1 has two parts: offsets 1 and 7 put the second part at point 4, since 3 points
        // times 2 ordinates plus 1 is 7, which makes type 2006, while single-part Road 2 is 2002.
        assertEquals(List.of(
            "Road 1 2 0.5 3 20200101 [2006, null, null, [1, 2, 1, 7, 2, 1], [0.0, 0.0, 1.0, 1.0, 2.0, 0.0, 5.0, 5.0, 6.0, 6.0]]",
            "Road 2 999999 99999.99 0.0001 20200202 [2002, null, null, [1, 2, 1], [10.0, 10.0, 20.0, 20.0]]"),
            rows("SELECT * FROM lines"));
        assertEquals(List.of("GEOMETRY [X, -180.0, 180.0, 0.05][Y, -90.0, 90.0, 0.05] null"), metadata("LINES"));
    }

    /**
     * The file draws exteriors clockwise and the hole counterclockwise; after TO_CURRENT the
     * exteriors (1003) run counterclockwise and the hole (2003) clockwise.
     */
    @Test
    void storesPolygonsWithRingsOriented() throws Exception {
        assertRan("2 record(s) converted.\nDone.", load("PARCELS", "parcels"));
        // The first ring's 5 points make the hole start at ordinate 11; one exterior with a hole
        // gives 2003, two exteriors give 2007.
        assertEquals(List.of(
            "[2003, null, null, [1, 1003, 1, 11, 2003, 1], [0.0, 0.0, 10.0, 0.0, 10.0, 10.0, 0.0, 10.0, 0.0, 0.0, "
                + "2.0, 2.0, 2.0, 4.0, 4.0, 4.0, 4.0, 2.0, 2.0, 2.0]]",
            "[2007, null, null, [1, 1003, 1, 11, 1003, 1], [20.0, 20.0, 30.0, 20.0, 30.0, 30.0, 20.0, 30.0, 20.0, 20.0, "
                + "40.0, 40.0, 50.0, 40.0, 50.0, 50.0, 40.0, 50.0, 40.0, 40.0]]"),
            rows("SELECT geometry FROM parcels"));
    }

    @Test
    void numbersRowsAndAppends() throws Exception {
        // -n 501 starts the ID column at 501; the appended run with -n 503 continues at 503 and
        // 504.
        assertRan("2 record(s) converted.", load("ROADS", "lines", "-i", "ID", "-n", "501"));
        String out = load("ROADS", "lines", "-a", "-i", "ID", "-n", "503", "-o", "1", "-r", "4326");
        assertRan("Appending to existing table", out);
        assertRan("2 record(s) converted.\nDone.", out);
        // No ORDER BY is used, so this expects rows back in insertion order.
        assertEquals(List.of("501 Road 1", "502 Road 2", "503 Road 1", "504 Road 2"), rows("SELECT id, name FROM roads"));
        assertEquals(List.of("GEOMETRY [X, -180.0, 180.0, 0.05][Y, -90.0, 90.0, 0.05] null"), metadata("ROADS"));
    }

    /** A projected SRID takes the file's extent, a geodetic one keeps -180..180 and -90..90, -x and -y win. */
    @Test
    void setsBoundsToleranceAndColumn() throws Exception {
        // With projected SRID 32615 the bounds come from the points' extent (X -3 to 100, Y -50 to
        // 4.25), -o sets tolerance 0.5 and -g names the geometry column SHAPE.
        assertRan("3 record(s) converted.", load("P_UTM", "points", "-r", "32615", "-o", "0.5", "-g", "SHAPE"));
        assertEquals(List.of("SHAPE [X, -3.0, 100.0, 0.5][Y, -50.0, 4.25, 0.5] 32615"), metadata("P_UTM"));
        assertEquals("[2001, 32615, [1.5, 2.5, NaN], null, null]", rows("SELECT shape FROM p_utm").get(0));

        assertRan("3 record(s) converted.", load("P_WGS", "points", "-r", "4326"));
        assertEquals(List.of("GEOMETRY [X, -180.0, 180.0, 0.05][Y, -90.0, 90.0, 0.05] 4326"), metadata("P_WGS"));

        assertRan("3 record(s) converted.", load("P_GIVEN", "points", "-r", "32615", "-x", "0,50", "-y", "1,2"));
        assertEquals(List.of("GEOMETRY [X, 0.0, 50.0, 0.05][Y, 1.0, 2.0, 0.05] 32615"), metadata("P_GIVEN"));
    }

    /** The third record of a cut-short points.shp cannot be read, which ends the run there. */
    @Test
    void commitsEveryNRecords(@TempDir Path dir) throws Exception {
        byte[] shp = Files.readAllBytes(Path.of("../examples/points.shp"));
        // Dropping the last 10 bytes cuts the third record short, so reading it fails while the
        // .shx and .dbf still list three records.
        Files.write(dir.resolve("cut.shp"), Arrays.copyOf(shp, shp.length - 10));
        Files.copy(Path.of("../examples/points.shx"), dir.resolve("cut.shx"));
        Files.copy(Path.of("../examples/points.dbf"), dir.resolve("cut.dbf"));
        // Committing after each record keeps Alpha and Beta although the run exits with status 1;
        // with the default interval nothing is kept.
        assertTrue(load("CUT_EVERY", dir + "/cut", "-c", "1").startsWith("1\n"));
        assertEquals(List.of("Alpha", "Beta"), rows("SELECT name FROM cut_every"));
        assertTrue(load("CUT_DEFAULT", dir + "/cut").startsWith("1\n"));
        assertEquals(List.of(), rows("SELECT name FROM cut_default"));
    }

    @Test
    void printsUsageOrMissingKey() throws Exception {
        assertTrue(run().matches("(?s)1\nUSAGE: .*-h db_host.*"));
        assertTrue(run("-h").matches("(?s)1\nUSAGE: .*"));
        String out = run("-h", "localhost", "-p", "1", "-u", "LOADER");
        assertTrue(out.startsWith("1\n") && out.endsWith("The following key/value is missing: -s db_sid\n"), out);
    }

    @Test
    void countsRecordsWhoseInsertFails() throws Exception {
        // Deleting the rows keeps the table and its metadata, so the -a run appends to it.
        load("TOWNS", "points");
        conn.createStatement().execute("DELETE FROM towns");
        // Beta's population of -7 and Gamma's of 0 fail the check, reported by 1-based number as
        // records #2 and #3.
        conn.createStatement().execute("ALTER TABLE towns ADD CHECK (pop > 0)");
        String out = load("TOWNS", "points", "-a");
        assertRan("Record #2 not converted.", out);
        assertRan("Record #3 not converted.\n2 record(s) not converted.\n1 record(s) converted.\nDone.", out);
        assertEquals(List.of("Alpha"), rows("SELECT name FROM towns"));
    }

    /** 2 plain, 3 Z without measures, 4 Z with, 2 M without measures, 3 M with, 0 unknown. */
    @Test
    void countsOrdinatesPerPoint() throws Exception {
        ShapefileReaderJGeom shp = new ShapefileReaderJGeom("../examples/points");
        // Each case is {shape type, ordinates without measures, ordinates with measures}; 0 and 31
        // are not known types and give 0.
        int[][] cases = {{1, 2, 2}, {3, 2, 2}, {5, 2, 2}, {8, 2, 2}, {11, 3, 4}, {13, 3, 4}, {15, 3, 4},
            {18, 3, 4}, {21, 2, 3}, {23, 2, 3}, {25, 2, 3}, {28, 2, 3}, {0, 0, 0}, {31, 0, 0}};
        for (int[] c : cases) {
            // A NaN maximum measure stands for a file without measures.
            assertEquals(c[1], shp.getShpDims(c[0], Double.NaN), "type " + c[0]);
            assertEquals(c[2], shp.getShpDims(c[0], 7.5), "type " + c[0] + " with measures");
        }
        shp.closeShapefile();
    }
}
