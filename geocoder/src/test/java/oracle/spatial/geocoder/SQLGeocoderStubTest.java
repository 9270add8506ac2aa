/*
 * Runs the geocoder end to end on a sample town loaded into an H2 TCP server inside this JVM. It
 * covers the SQL entry points GEOCODE, GEOCODE_RECORD, REVERSE_GEOCODE and BATCH_GEOCODE, each
 * called as SELECT ... FROM DUAL, and GenericGeocoder and ReverseGeocoder called directly. It also
 * covers country profiles with their caches, and the record strings and structs SQLGeocoderStub
 * reads and writes. startServer must run first, since it opens conn, which call, batch and config
 * all reuse; stopServer closes it. Direct results are flattened by summary into one comparable
 * line each.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.server.CountryProfile;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.sql.STRUCT;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * The geocoder on the sample town of examples/geocoder.sql (schema, data and call specs), in a
 * stand-in database server started in this JVM. SQLGeocoderStub keeps the connection of its first
 * call, so every stored procedure call goes through the one connection conn.
 */
class SQLGeocoderStubTest {

    /**
     * Started on port 0, so the system picks a free port; every URL here reads it back with
     * getPort.
     */
    static Server server;
    static Connection conn;

    @BeforeAll
    static void startServer() throws Exception {
        // -ifNotExists lets the first connection create the database gc in the temporary base
        // directory instead of failing on a missing database.
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir",
            Files.createTempDirectory("geocoder").toString(), "-ifNotExists").start();
        // Loading as GEO puts the sample tables in the GEO schema, which is why the tests pass
        // 'GEO' as the geocoder data user.
        conn = loadExample("GEO");
    }

    /** Connects as user and makes the example's schema, data and call specs in its schema. */
    static Connection loadExample(String user) throws Exception {
        // The same URL form, with another user, gives each loaded schema its own connection, as
        // GEO2 does in storedProcedures.
        Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + server.getPort() + ":gc", user, "x");
        // The relative path resolves against the working directory, so the tests expect to run
        // from the geocoder module directory.
        String example = Files.readString(Path.of("../examples/geocoder.sql"));
        // Only the text before the first line '-- calls' runs, that is the setup part; without
        // that marker indexOf gives -1 and substring throws, failing setup.
        RunScript.execute(c, new StringReader(example.substring(0, example.indexOf("\n-- calls\n"))));
        return c;
    }

    @AfterAll
    static void stopServer() throws Exception {
        conn.close();
        server.stop();
    }

    /**
     * The caller writes the whole SQL expression, quotes included; only the first column of the
     * first row is returned, as a string.
     */
    static String call(String sql) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT " + sql + " FROM DUAL");
        rs.next();
        return rs.getString(1);
    }

    /**
     * Unnests the collection BATCH_GEOCODE returns into one string per row; records is pasted
     * inside single quotes as is, so it must hold no quote, and n is passed unchanged as the third
     * argument.
     */
    static List batch(String records, int n) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM UNNEST(BATCH_GEOCODE('" + records + "', 'GEO', " + n + "))");
        List out = new ArrayList();
        while (rs.next())
            out.add(rs.getString(1));
        return out;
    }

    /**
     * A new config per call, so a test may change dbUser or the cache flags without touching other
     * tests; all of them share conn.
     */
    static GeocoderConfig config() {
        return new GeocoderConfig(75, 4, conn);
    }

    /** Geocodes through GenericGeocoder; each result as code, house, street, side, percent, x, y, vector. */
    static List geocode(String mode, String... lines) throws Exception {
        AddressParserPool pool = new AddressParserPool();
        pool.loadProfilesFromFiles();
        GeocoderAddress a = new GeocoderAddress();
        a.unformattedAddressLines = lines;
        a.country = "US";
        a.matchMode = new MatchMode(mode);
        ArrayList results = new GenericGeocoder(config(), pool, new CountryProfileList(config(), "GEO"), "GEO").geocode(a);
        List out = new ArrayList();
        for (Object o : results)
            out.add(summary((GeocoderAddress) o));
        return out;
    }

    /**
     * side is a char whose value 0 means unset and prints as '-'; percent is rounded to four
     * decimals and coordinates to six, e.g. 0.22448979591836735 prints 0.2245. coordinates must be
     * non-null.
     */
    static String summary(GeocoderAddress r) {
        return r.matchCode + " " + r.houseNumber + " " + r.street + " " + (r.side == 0 ? '-' : r.side)
            + String.format(" %.4f %.6f %.6f ", r.percent, r.coordinates[0], r.coordinates[1]) + r.getMatchVector();
    }

    /**
     * Builds a point address from x and y, fixes the country to US and summarizes the single
     * address reverseGeocode returns.
     */
    static String reverse(double x, double y) throws Exception {
        GeocoderAddress point = new GeocoderAddress(x, y, 8307);
        point.country = "US";
        return summary(new ReverseGeocoder(config(), new CountryProfileList(config(), "GEO")).reverseGeocode(point));
    }

    @Test
    void countryProfiles() throws Exception {
        // Registers Germany's codes and name so that the DE row inserted next can be found by
        // name, as getCountryProfile("Germany") does below.
        CountryNameTable.addCountryEntry(new String[] {"DE", "DEU", "GERMANY"});
        // The extra row exists only while the list is built; finally deletes it even if
        // construction throws, so later lists see only US.
        conn.createStatement().execute("INSERT INTO GC_COUNTRY_PROFILE (COUNTRY_NAME, COUNTRY_CODE_2, "
            + "COUNTRY_CODE_3, GC_TABLE_SUFFIX) VALUES ('GERMANY', 'DE', 'DEU', '_DE')");
        CountryProfileList list;
        try {
            list = new CountryProfileList(config(), "GEO");
        } finally {
            conn.createStatement().execute("DELETE FROM GC_COUNTRY_PROFILE WHERE COUNTRY_CODE_2 = 'DE'");
        }
        // Profiles are read when the list is built, so both stay usable after the DE row is
        // deleted.
        assertEquals(List.of("US", "DE"), list.getCountryList());
        CountryProfile us = list.getCountryProfile("US");
        CountryProfile de = list.getCountryProfile("Germany");
        // The DE row sets no SRID, so its profile reports null and soundex false, against 8307 and
        // true for US.
        assertEquals("8307 true null false", us.getSrid() + " " + us.isUseSoundex() + " " + de.getSrid() + " " + de.isUseSoundex());
        // no schema name: the connection user, configured in lower case, owns the metadata
        GeocoderConfig lower = config();
        lower.dbUser = "geo";
        // An empty schema name with dbUser 'geo' still finds the GEO metadata and the same SRID.
        assertEquals("8307", new CountryProfileList(lower, "").getCountryProfile("US").getSrid());
        // The three-letter code and the full name return the very same profile object as the
        // two-letter code; an unknown name gives null, not an exception.
        assertSame(us, list.getCountryProfile("usa"));
        assertSame(us, list.getCountryProfile("United States"));
        assertNull(list.getCountryProfile("Atlantis"));
        // loaded into the caches, areas and postal codes are found without the connection
        GeocoderConfig config = config();
        config.cacheAdmin = true;
        config.cachePostalCode = true;
        CountryProfile cached = new CountryProfileList(config, "GEO", "US").getCountryProfile("US");
        // A connection already closed: any lookup that still went to the database would throw
        // SQLException, as the uncached us profile does in the last assertion.
        Connection closed = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + server.getPort() + ":gc", "GEO", "x");
        closed.close();
        // SPRINGFIELD at level 3 is the same point the empty-street geocode in matchCodes falls
        // back to.
        assertArrayEquals(new double[] {-89.6501, 39.8017}, cached.getAreaCenter(closed, "SPRINGFIELD", 3));
        assertArrayEquals(new double[] {-89.646, 39.803}, cached.getPostalCodeCenter(closed, "62702"));
        assertThrows(SQLException.class, () -> us.getPostalCodeCenter(closed, "62702"));
    }

    @Test
    void storedProcedures() throws Exception {
        // GEOCODE takes data user, address lines, country and match mode, and returns one text
        // line: address, (x, y), side, percent, edge, match code, match vector and message.
        assertEquals("123 N MAIN ST, SPRINGFIELD IL 62701 (-89.65, 39.800224489795916) side L percent "
            + "0.22448979591836735 edge 1 code 1 000?0?0000 Matched",
            call("GEOCODE('GEO', SDO_KEYWORDARRAY('123 N Main St', 'Springfield IL 62701'), 'US', 'DEFAULT')"));
        // The record is 'id;country;mode;lines;' with address lines ended by ':'; 'Elm St' still
        // finds ELM AVE, reported as code 2.
        assertEquals("12 ELM AVE, SPRINGFIELD IL 62701 (-89.65158333333333, 39.8005) side R percent "
            + "0.10416666666666667 edge 4 code 2 0?0?1?000? Street prefix, suffix or type differs",
            call("GEOCODE_RECORD('7;US;DEFAULT;12 Elm St:Springfield IL:;', 'GEO')"));
        assertEquals("178 N MAIN ST, SPRINGFIELD IL 62701 (-89.65, 39.8008) side R percent 0.8000000000014212 "
            + "edge 1 code 1", call("REVERSE_GEOCODE('GEO', -89.6498, 39.8008, -1, 'US')"));

        // Four records: 1 and 4 are addresses, 2 names a street not in the data, and 3 is a point,
        // with 25 empty fields before its x and y.
        String records = "1;US;DEFAULT;123 Main St:Springfield IL:;2;US;DEFAULT;9 Nowhere Rd:Smallville TX:;"
            + "3;US;DEFAULT;" + ";".repeat(25) + "-89.6498;39.8008;4;US;EXACT;150 Elm Ave:Springfield IL:;";
        // Five rows from four records: two candidates for record 1 (N and S MAIN ST), one empty
        // row for record 2, the reverse result of record 3 and one row for record 4.
        List out = batch(records, 2);
        assertEquals(5, out.size());
        assertTrue(((String) out.get(0)).startsWith("1;US;DEFAULT;;;N MAIN ST;"), (String) out.get(0));
        assertTrue(((String) out.get(1)).startsWith("1;US;DEFAULT;;;S MAIN ST;"), (String) out.get(1));
        // The unmatched record keeps only its id and mode; side is written as the NUL char and the
        // vector is all '?'.
        assertEquals("2;;DEFAULT;;;;;;;;;;;;;;;;F;F;;;\0;0.0;0;;0;;;;??????????;", out.get(2));
        assertTrue(((String) out.get(3)).contains(";SPRINGFIELD;SANGAMON;IL;62701;;;;178;MAIN;ST;F;F;N;;R;"), (String) out.get(3));
        assertTrue(((String) out.get(4)).startsWith("4;;DEFAULT;;;;"), (String) out.get(4));
        // With 1 instead of 2 as last argument record 1 keeps one candidate, leaving four rows.
        assertEquals(4, batch(records, 1).size());

        // errors: unknown country, null user, unknown street
        assertTrue(call("GEOCODE('GEO', SDO_KEYWORDARRAY('1 Main St', 'Springfield'), 'Atlantis', NULL)")
            .endsWith(" code 0 null null"));
        assertTrue(assertThrows(SQLException.class, () -> call("REVERSE_GEOCODE('GEO', 0, 0, -1, 'Atlantis')"))
            .getMessage().contains("Country name not recoganized:Atlantis"));
        assertTrue(assertThrows(SQLException.class, () -> call("REVERSE_GEOCODE(NULL, 0, 0, -1, 'US')"))
            .getMessage().contains("Null geocoder data username!"));
        // A street not in the data also returns a line rather than throwing: every field null or
        // zero and the message Not found.
        assertEquals("null null, null null null (0.0, 0.0) side \0 percent 0.0 edge 0 code 0 ?????????? Not found",
            call("GEOCODE('GEO', SDO_KEYWORDARRAY('9 Nowhere Rd', 'Smallville TX'), 'US', 'DEFAULT')"));

        // a schema whose parser profile had no format string at the first call is set up again
        Connection geo2 = loadExample("GEO2");
        // Keeps a copy of the format string rows so they can be put back after the first call.
        geo2.createStatement().execute("CREATE TABLE AFS AS SELECT * FROM GC_PARSER_PROFILEAFS");
        geo2.createStatement().execute("DELETE FROM GC_PARSER_PROFILEAFS");
        String geocode = "GEOCODE('GEO2', SDO_KEYWORDARRAY('123 N Main St', 'Springfield IL 62701'), 'US', 'DEFAULT')";
        // With no format string rows the first call can only fail, returning code 0.
        assertTrue(call(geocode).endsWith(" code 0 null null"));
        geo2.createStatement().execute("INSERT INTO GC_PARSER_PROFILEAFS SELECT * FROM AFS");
        // The second call still runs through conn; geo2 runs with autocommit on, so the restored
        // rows are visible there.
        geo2.close();
        assertTrue(call(geocode).endsWith(" edge 1 code 1 000?0?0000 Matched"), call(geocode));
    }

    @Test
    void addressStringRoundTrip() throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        a.id = 9;
        a.country = "US";
        // Values carry the separators ';' and ':' and a backslash to check escaping; they come
        // back upper-cased, as the expected line shows.
        a.street = "A;b:c\\d";
        a.settlement = "x:y";
        a.houseNumber = "12";
        a.side = 'L';
        a.percent = 0.25;
        a.edgeId = 5;
        a.matchCode = 2;
        a.errorMessage = new StringBuffer("e;1");
        a.coordinates = new double[] {-89.5, 39.5};
        StringBuffer sb = new StringBuffer();
        SQLGeocoderStub.putAddressIntoStringBuffer(sb, a);
        GeocoderAddress b = (GeocoderAddress) SQLGeocoderStub.loadAddresses(sb.toString()).get(0);
        // settlement comes back as subArea; the separators in street, settlement and error message
        // survive the round trip.
        assertEquals("9 US A;B:C\\D X:Y 12 L 0.25 5 2 E;1 -89.5 39.5", b.id + " " + b.country + " " + b.street + " "
            + b.subArea + " " + b.houseNumber + " " + b.side + " " + b.percent + " " + b.edgeId + " " + b.matchCode
            + " " + b.errorMessage + " " + b.coordinates[0] + " " + b.coordinates[1]);

        a = new GeocoderAddress();
        // Unformatted lines round-trip one by one with the same escaping and upper-casing.
        a.unformattedAddressLines = new String[] {"1 a:b;c\\d", "x"};
        sb = new StringBuffer();
        SQLGeocoderStub.putAddressIntoStringBuffer(sb, a);
        assertArrayEquals(new String[] {"1 A:B;C\\D", "X"},
            ((GeocoderAddress) SQLGeocoderStub.loadAddresses(sb.toString()).get(0)).unformattedAddressLines);
    }

    @Test
    void loadStructAndParseString() throws Exception {
        // Attributes by position: 0 id, 1 street, 15 house number, 18 streetTypeBefore given as
        // text, 26 side as a one-letter string, 27 percent, 28 edge id, 29 message; a null slot
        // such as the one for streetTypeAttached reads as false.
        Object[] attrs = new Object[30];
        attrs[0] = 3;
        attrs[1] = "N MAIN ST";
        attrs[15] = "123";
        attrs[18] = "true";
        attrs[26] = "L";
        attrs[27] = 0.25;
        attrs[28] = 77;
        attrs[29] = "Matched";
        GeocoderAddress a = SQLGeocoderStub.load(new STRUCT("SDO_GEO_ADDR", attrs));
        assertEquals("3 N MAIN ST 123 true false L 0.25 77 Matched", a.id + " " + a.street + " " + a.houseNumber + " "
            + a.streetTypeBefore + " " + a.streetTypeAttached + " " + a.side + " " + a.percent + " " + a.edgeId
            + " " + a.errorMessage);

        // parseString builds a DOM document from XML text; malformed text throws SAXParseException
        // instead of returning null.
        assertEquals(2, SQLGeocoderStub.parseString("<a><b/><b>x</b></a>").getElementsByTagName("b").getLength());
        assertThrows(SAXParseException.class, () -> SQLGeocoderStub.parseString("<a><b></a>"));
    }

    @Test
    void matchCodes() throws Exception {
        // DEFAULT returns both N and S MAIN ST, the S one with code 2; EXACT keeps only the code 1
        // match.
        assertEquals(List.of("1 123 N MAIN ST L 0.2245 -89.650000 39.800224 000?0?0000",
                             "2 123 S MAIN ST L 0.2245 -89.650000 39.799776 010?0?0000"),
            geocode("DEFAULT", "123 N Main St", "Springfield IL 62701"));
        assertEquals(List.of("1 123 N MAIN ST L 0.2245 -89.650000 39.800224 000?0?0000"),
            geocode("EXACT", "123 N Main St", "Springfield IL 62701"));
        // Without a postal code 150 Elm Ave matches with code 3 in DEFAULT and not at all in
        // EXACT.
        assertEquals(List.of("3 150 ELM AVE L 1.0000 -89.648000 39.800500 1?0?0?000?"),
            geocode("DEFAULT", "150 Elm Ave", "Springfield IL"));
        assertEquals(List.of(), geocode("EXACT", "150 Elm Ave", "Springfield IL"));
        // The misspelt 'Oke' still finds OAK ST, reported as code 10.
        assertEquals(List.of("10 310 OAK ST R 0.1020 -89.647592 39.803000 0?1?0?000?"),
            geocode("DEFAULT", "310 Oke St", "Springfield IL"));
        // Pine St is not in the data; with postal code 62703 the result has code 4, no street,
        // percent 0 and a fixed point.
        assertEquals(List.of("4 1 null - 0.0000 -89.640000 39.795000 1?1?1?1100"),
            geocode("DEFAULT", "1 Pine St", "Springfield IL 62703"));
        // An empty street line falls back to the SPRINGFIELD center with code 4.
        assertEquals(List.of("4 null null - 0.0000 -89.650100 39.801700 ??????010?"),
            geocode("DEFAULT", "", "Springfield IL"));
        // Unknown city and street give an empty list, not a code 0 result.
        assertEquals(List.of(), geocode("DEFAULT", "1 Pine St", "Smallville TX"));
    }

    @Test
    void sideAndPercent() throws Exception {
        // along the bent line of the second N Main St segment: 0.0005 north, then north-east
        assertEquals(List.of("1 250 N MAIN ST R 0.5102 -89.649918 39.801582 000?0?000?",
                             "3 250 S MAIN ST L 1.0000 -89.650000 39.799000 110?0?000?"),
            geocode("DEFAULT", "250 N Main St", "Springfield IL"));
        // even numbers only on the right side
        assertEquals(List.of("3 151 ELM AVE L 1.0000 -89.648000 39.800500 1?0?0?000?"),
            geocode("DEFAULT", "151 Elm Ave", "Springfield IL"));
        // Points just east of N MAIN ST (x -89.6498) fall on side R, west of it (x -89.6501) on L;
        // percents 0.8 and 0.3 give houses 178 and 131.
        assertEquals("1 178 N MAIN ST R 0.8000 -89.650000 39.800800 ????????0?", reverse(-89.6498, 39.8008));
        assertEquals("1 131 N MAIN ST L 0.3000 -89.650000 39.800300 ????????0?", reverse(-89.6501, 39.8003));
        // A point near the start of Elm Ave gives percent 0.05 and house 5.
        assertEquals("1 5 ELM AVE L 0.0500 -89.651800 39.800500 ????????0?", reverse(-89.6518, 39.8006));
    }
}
