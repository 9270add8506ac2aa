/*
 * Checks the US address parser profile in three forms: read from the shipped us.ppr file, turned
 * into SQL and loaded into an H2 server in this JVM, and read back from those tables. The Order
 * numbers matter: profileToSql fills the PROF tables that profileFromDatabase and
 * validateAFSErrors read, and unannotated tests run after the numbered ones. LINES and PARSED tie
 * the file, database and one-line forms to one expected result, compared through parsed. The last
 * tests cover other parser branches and the errors format string validation reports.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.spatial.geocoder.common.GeocoderAddress;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Parser profiles from the shipped us.ppr, to SQL and back from the geocoder schema, in a
 * stand-in database server started in this JVM; then the parser's branches and the address
 * format string checks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AddressParserTest {

    /**
     * Two lines matching the US format line by line: a street line with a unit, and a last line
     * with a ZIP+4 code.
     */
    static final String[] LINES = {"123 N Main St Apt 4", "Springfield IL 62701-1234"};
    /**
     * Expected parse of LINES in the field order of parsed(): house, prefix, base name, type,
     * suffix, street, unit, PO box, city, state, postal code, add-on, last line.
     */
    static final String PARSED = "123|N|MAIN|ST|null|N MAIN ST|APT 4|null|SPRINGFIELD|IL|62701|1234|SPRINGFIELD IL 62701-1234";

    static Server server;
    static Connection conn;

    @BeforeAll
    static void startServer() throws Exception {
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir",
            Files.createTempDirectory("parser").toString(), "-ifNotExists").start();
        // PROF is the owner schema the database tests name; schema.sql creates the profile tables
        // in it.
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + server.getPort() + ":gc", "PROF", "x");
        RunScript.execute(conn, new InputStreamReader(
            AddressParserTest.class.getResourceAsStream("/oracle/spatial/geocoder/schema.sql")));
    }

    @AfterAll
    static void stopServer() throws Exception {
        conn.close();
        server.stop();
    }

    static AddressParserPool filePool() {
        AddressParserPool pool = new AddressParserPool();
        pool.loadProfilesFromFiles();
        return pool;
    }

    /**
     * Joins the fields with '|'; unset fields print as null, so a field left empty shows in the
     * expected string.
     */
    static String parsed(GeocoderAddress a) {
        return a.houseNumber + "|" + a.streetPrefix + "|" + a.baseName + "|" + a.streetType + "|" + a.streetSuffix
            + "|" + a.street + "|" + a.secUnit + "|" + a.poBox + "|" + a.builtUpArea + "|" + a.order1 + "|"
            + a.postalCode + "|" + a.postalAddonCode + "|" + a.lastline;
    }

    @Test
    @Order(1)
    void profilesFromFiles() {
        AddressParserPool pool = filePool();
        // The two-letter code, three-letter code and name all give one parser instance; the
        // unknown code XX parses to null.
        assertNotNull(pool.getParser("US"));
        assertSame(pool.getParser("US"), pool.getParser("USA"));
        assertSame(pool.getParser("US"), pool.getParser("United States"));
        assertEquals(PARSED, parsed(pool.parse(LINES, "US")));
        assertNull(pool.parse(LINES, "XX"));
        assertTrue(pool.seedTest());
    }

    @Test
    @Order(2)
    void profileToSql() throws Exception {
        // convert2SqlStatements prints its SQL to System.out, so the output is captured and the
        // old stream restored in finally even if conversion throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            new AddressFormatProfile(AddressParserConfig.getProfilePath() + "us.ppr").convert2SqlStatements();
        } finally {
            System.setOut(old);
        }
        RunScript.execute(conn, new StringReader(out.toString()));
        ResultSet rs = conn.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM GC_PARSER_PROFILES), "
            + "(SELECT COUNT(*) FROM GC_PARSER_PROFILES WHERE SECTION_LABEL = 'STREET_TYPE_KEYWORD'), "
            + "(SELECT COUNT(*) FROM GC_PARSER_PROFILEAFS) FROM DUAL");
        rs.next();
        // 34 profile rows, 7 of them street types, and one format string row.
        assertEquals("34 7 1", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
    }

    @Test
    @Order(3)
    void profileFromDatabase() throws Exception {
        AddressFormatProfile file = new AddressFormatProfile(AddressParserConfig.getProfilePath() + "us.ppr");
        AddressFormatProfile db = new AddressFormatProfile("US", conn, "PROF");
        // Tables read back from the database must equal the file's element for element, and the
        // database profile must parse LINES to the same PARSED.
        assertArrayEquals(file.getCountryTable(), db.getCountryTable());
        assertArrayEquals(file.getStreetTypeTable(), db.getStreetTypeTable());
        assertArrayEquals(file.getStreetPrefixTable(), db.getStreetPrefixTable());
        GeocoderAddress a = new GeocoderAddress();
        a.unformattedAddressLines = LINES;
        new GenericAddressParser(db).parse(a);
        assertEquals(PARSED, parsed(a));

        AddressParserPool pool = new AddressParserPool();
        // Added under owner 'prof', the parser is found under 'PROF', but not under the country
        // alone.
        assertSame(pool.addParserFromDB(conn, "US", "prof"), pool.getParser("US", "PROF"));
        assertNull(pool.getParser("US"));

        // a row without position keeps its separateness, in the slot position would take
        conn.createStatement().execute("INSERT INTO GC_PARSER_PROFILES VALUES ('US', 'STREET_TYPE_KEYWORD', "
            + "NULL, 'A', 'WAY', SDO_KEYWORDARRAY('WAY'))");
        try {
            String[][] types = new AddressFormatProfile("US", conn, "PROF").getStreetTypeTable();
            // Deleted in finally so that validateAFSErrors, run later, reads the profile as
            // loaded.
            assertArrayEquals(new String[] {"A", "WAY", "WAY"}, types[types.length - 1]);
        } finally {
            conn.createStatement().execute("DELETE FROM GC_PARSER_PROFILES WHERE OUTPUT_KEYWORD = 'WAY'");
        }
    }

    /** Lines not one per format line are parsed as one text; a PO box; a parsed address stays. */
    @Test
    void parserBranches() {
        AddressParserPool pool = filePool();
        // One comma-separated line with North, Street and Illinois spelled out normalizes to the
        // same PARSED fields.
        assertEquals(PARSED, parsed(pool.parse(
            new String[] {"123 North Main Street Apt 4, Springfield Illinois 62701-1234"}, "US")));
        // A PO box line fills only poBox among the street fields, and a postal code without add-on
        // leaves postalAddonCode null.
        assertEquals("null|null|null|null|null|null|null|PO BOX 12|SPRINGFIELD|IL|62701|null|SPRINGFIELD IL 62701",
            parsed(pool.parse(new String[] {"PO Box 12", "Springfield IL 62701"}, "US")));
        GeocoderAddress a = new GeocoderAddress();
        a.baseName = "Elm";
        // With no unformatted lines the address keeps its fields as set, not upper-cased: baseName
        // stays 'Elm'.
        pool.parse(a);
        assertEquals("null|null|Elm|null|null|null|null|null|null|null|null|null|null", parsed(a));
    }

    /** One line without commas, and a postal code before the city, end the street at its type. */
    @Test
    void oneLineForms() throws Exception {
        assertEquals("123|N|MAIN|ST|null|N MAIN ST|null|null|SPRINGFIELD|IL|62701|null|SPRINGFIELD IL 62701",
            parsed(filePool().parse(new String[] {"123 N Main St Springfield IL 62701"}, "US")));
        Path ppr = Files.createTempFile("de", ".ppr");
        // A small profile with street name before house number and postal code before city; WEG is
        // given in two rows that differ only in their second field.
        Files.writeString(ppr, "COUNTRY_NAME {\nDE, DEU, GERMANY\n}\nADDRESS_FORMAT_STRING {\n<address_format>"
            + "<address_line><street_address><street_name><base_name/> <street_type>$[ST]</street_type></street_name>"
            + " <house_number/><second_unit>$[SU]</second_unit></street_address></address_line>"
            + "<address_line><postal_code/> <city/></address_line></address_format>\n}\n"
            + "STREET_TYPE_KEYWORD {\nR, S, WEG, WEG\nR, A, WEG, WEG\n}\n");
        GeocoderAddress a = new GeocoderAddress();
        a.unformattedAddressLines = new String[] {"Lindenweg 4a, 01299 Bergdorf"};
        new GenericAddressParser(new AddressFormatProfile(ppr.toString())).parse(a);
        // Lindenweg splits into base LINDEN and type WEG, 4a becomes 4A, and the last line is
        // rebuilt as city then postal code.
        assertEquals("4A|null|LINDEN|WEG|null|LINDENWEG|null|null|BERGDORF|null|01299|null|BERGDORF 01299", parsed(a));
    }

    @Test
    @Order(4)
    void validateAFSErrors() throws Exception {
        // afs keeps the original string, and each afsError call overwrites formatString, so every
        // variant is built from the original and not from the one before.
        AddressFormatProfile p = new AddressFormatProfile("US", conn, "PROF");
        String afs = p.formatString;
        assertEquals("Bad ADDRESS_FORMAT_STRING: Exactly one <street_address> specification must exist.",
            afsError(p, afs.replace("street_address>", "street>")));
        assertEquals("Bad ADDRESS_FORMAT_STRING: At most one <city> specification should exist.",
            afsError(p, afs.replace("<city/>", "<city/> <city/>")));
        assertEquals("ADDRESS_FORMAT_STRING is an invalid XML construct.",
            afsError(p, afs.replace("</address_format>", "")));
        // With this flag cleared even the valid string fails, because it uses $[PB].
        p.foundPOBoxKeywordTable = false;
        assertEquals("No PO_BOX_KEYWORD table found in profile to match $[PB] in AFS.", afsError(p, afs));
    }

    /**
     * Returns the message of the ProfileValidatorException validateAFS must throw; the test fails
     * if nothing is thrown.
     */
    static String afsError(AddressFormatProfile p, String afs) {
        p.formatString = afs;
        return assertThrows(ProfileValidatorException.class, p::validateAFS).getMessage();
    }
}
