/*
 * Exposes static geocoding entry points that take addresses as SQL string arrays,
 * semicolon-delimited text or coordinates, and return results either through the first element of
 * a SQLParserStub array or as a MDSYS.SDO_KEYWORDARRAY of serialized strings. Each entry point
 * follows the same order: load the user's country-name entries into CountryNameTable, convert the
 * country to its two-letter code, build that user's parser, geocoder and reverse geocoder on first
 * use, then parse and geocode. The built objects live in static hashtables keyed "CODE:USER" and
 * are shared by all callers, together with one lazily opened connection. loadAddresses reads the
 * text form and putAddressIntoStringBuffer writes it, with escape protecting the separator
 * characters. The instance part implements SQLData for a type of four attributes.
 */
package oracle.spatial.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.CountryProfile;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static methods carry all geocoding work; an instance only holds the four values moved by readSQL
 * and writeSQL.
 */
public class SQLGeocoderStub implements SQLData {
    /**
     * Upper bound for the number of matches kept per address in batchGeocodeAddress; larger
     * requests are clamped to it.
     */
    static final int MAX_RESULT_NUMBER = 4000;
    /**
     * Forward geocoders keyed by two-letter country code, a colon and the upper-case user name,
     * e.g. "US:GC_USER"; null until the first initializeDBUser call creates it.
     */
    public static Hashtable geocoders = null; 
    /**
     * Reverse geocoders under the same "CODE:USER" keys as geocoders, filled by initializeDBUser
     * in step with that map.
     */
    public static Hashtable reverseGeocoders = null; 
    
    // keys are country:userName, values are userNames
    static Hashtable initializedUsers = new Hashtable(20);
    // keys are userNames, values are userNames
    static Hashtable initializedCountryNameTable = new Hashtable(20);
    static ArrayDescriptor arraydesc = null;
    // below are the fields required by the SQLData implementation
    public double latitude = 0;
    public double longitude = 0;
    /**
     * matchCode and stringScore are the third and fourth attributes of the SQL type, in the order
     * readSQL and writeSQL use.
     */
    public int matchCode = 0;
    public int stringScore = 0;

    /**
     * Connection shared by all static methods; taken from the driver's default connection the
     * first time an entry point needs it, or replaced through setConnection.
     */
    static Connection conn = null;
    /**
     * SQL type name recorded by readSQL and returned by getSQLTypeName; null for an instance that
     * was never read.
     */
    String sql_type = null;

    /**
     * A public no-argument constructor lets the JDBC driver create instances when it maps the SQL
     * type to this class.
     */
    public SQLGeocoderStub() {
    }

    /**
     * Geocodes every address encoded in addr (see loadAddresses) and returns one serialized result
     * string per match in a MDSYS.SDO_KEYWORDARRAY. Addresses carrying coordinates are reverse
     * geocoded; the rest are parsed and forward geocoded, keeping at most nMultiMatch matches
     * each. An address with no match yields a blank address carrying only its id. Exceptions are
     * not caught here, so one failing address aborts the whole batch.
     */
    public static ARRAY batchGeocodeAddress(String addr, String userName, int nMultiMatch) 
        throws SQLException, XSLException, GeocoderException, LBSException, IOException, SAXException, ProfileValidatorException {
        // A null user name skips all work and raises the GeocoderException in the else branch.
        if(userName!=null) {
            // Schema names are upper-cased so cache keys and the quoted identifiers built later
            // match the stored upper-case form.
            String uName = userName.toUpperCase();
            // The country-name table must be loaded before any country string is converted, since
            // CountryNameTable.getCountryCode2 below relies on its entries.
            if(initializedCountryNameTable.get(uName) == null) {
                // country name table is not initialized.
                // initialize country name table
                initializeCountryNameTable(uName);
            }
            
            // An empty or null addr gives an empty list and hence an empty array result.
            ArrayList addresses = loadAddresses(addr);
            // Opened once and kept in the static field for later calls and for initializeDBUser.
            if(conn == null) {
                conn =  new OracleDriver().defaultConnection();
            }

            
            // Holds results for all addresses in input order; its size can exceed the address
            // count when nMultiMatch is above 1.
            ArrayList outList = new ArrayList(addresses.size());
            
            for (int i=0; i<addresses.size(); i++) {
                GeocoderAddress geoAddress = (GeocoderAddress)addresses.get(i);
                
                // A blank country falls back to US, whose geocoder is initialized for this user if
                // not yet marked.
                if(geoAddress.country==null || geoAddress.country.trim().length()==0) {
                    // use default US.
                    geoAddress.country = "US";
                    // initialize the user
                    if(initializedUsers.get(geoAddress.country + ":" + uName) == null) {
                        initializeDBUser(uName, geoAddress.country);
                    }
                } else {
                    String countryStr = geoAddress.country;
                    // The country text is upper-cased before the lookup; a name unknown to the
                    // table stops the whole batch with an exception rather than skipping the
                    // address.
                    geoAddress.country = CountryNameTable.getCountryCode2(geoAddress.country.toUpperCase());
                    if(geoAddress.country == null) {
                        GeocoderException ge = new GeocoderException();
                        ge.description = "Country name not recoganized :" + countryStr;
                        throw ge;
                    }
                    // initialize the user
                    if(initializedUsers.get(geoAddress.country + ":" + uName) == null) {
                        initializeDBUser(uName, geoAddress.country);
                    }
                }
                
                // The parser pool is filled by initializeDBUser, so this lookup only succeeds
                // after that call has added a parser for this country and user.
                AddressParser ad = SQLParserStub.parsers.getParser(geoAddress.country, uName);
                if(ad == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Cannot find Address Parser for country:" + geoAddress.country + " in user " + uName;
                    throw ge;
                }
                
                GenericGeocoder geocoder = null;
                
                ArrayList out = null;
                
                // Non-null coordinates, set from sections 28 and 29 of the text form, select
                // reverse geocoding; the parser fetched above is then not used.
                if(geoAddress.coordinates != null) {
                // reverse geocoding
                    ReverseGeocoder rGeo = 
                        (ReverseGeocoder)reverseGeocoders.get(geoAddress.country + ":" + uName);
                    if(rGeo == null) {
                        GeocoderException ge = new GeocoderException();
                        ge.description = "Cannot find Reverse Geocoder for country:" + geoAddress.country + " in user " + uName;
                        throw ge;
                    }

                    // Reverse geocoding yields one address, wrapped in a list so both branches
                    // share the copy loop below.
                    out = new ArrayList(1);
                    out.add(rGeo.reverseGeocode(geoAddress));
                } else {
                // forward geocoding
                    ad.parse(geoAddress);
                    geocoder = (GenericGeocoder)geocoders.get(geoAddress.country + ":" + uName);
                    if(geocoder == null) {
                        GeocoderException ge = new GeocoderException();
                        ge.description = "Cannot find Geocoder for country:" + geoAddress.country + " in user " + uName;
                        throw ge;
                    }
                    // Clamps the requested match count: -3 becomes 1, 5000 becomes 4000 and 5
                    // stays 5; 0 is kept, so a found address then adds nothing to the output.
                    if (nMultiMatch < 0)
                        geoAddress.nMultiMatch = 1;
                    else if (nMultiMatch > MAX_RESULT_NUMBER)
                        geoAddress.nMultiMatch = MAX_RESULT_NUMBER;
                    else
                        geoAddress.nMultiMatch = nMultiMatch;
                    // Parsing must come first, because geocode works on the fields the parser
                    // fills into geoAddress.
                    out = geocoder.geocode(geoAddress);
                }
                
                if(out != null && out.size()>0) {
                    // Copies the first nMultiMatch matches; e.g. 8 matches with nMultiMatch 5 add
                    // 5 entries.
                    for (int j=0; j<out.size() && 
                             j<geoAddress.nMultiMatch; j++) {
                        outList.add(out.get(j));
                    }
                } else {
                    // Placeholder for an address with no match; only the id is copied so the
                    // caller can tell which input failed.
                    GeocoderAddress notFound = new GeocoderAddress();
                    notFound.id = geoAddress.id;
                    outList.add(notFound);
                }
            }
            
            String[] outStr =  new String[outList.size()];
            for (int i=0; i<outList.size(); i++) {
                GeocoderAddress address = (GeocoderAddress) outList.get(i);
                // Each result becomes one string in the text format written by
                // putAddressIntoStringBuffer; 200 is only the initial buffer size.
                StringBuffer sb = new StringBuffer(200);
                putAddressIntoStringBuffer(sb, address);
                outStr[i] = sb.toString();
            }
            // The array descriptor is built on a fresh default connection rather than on the
            // shared conn field.
            Connection connection = new OracleDriver().defaultConnection();
            ArrayDescriptor descriptor =
                ArrayDescriptor.createDescriptor( "MDSYS.SDO_KEYWORDARRAY", connection);
            // Element i of the returned array is the serialized form of outList entry i.
            return new ARRAY(descriptor, connection, outStr);
        }else {
            GeocoderException ge = new GeocoderException();
            ge.description = "Null geocoder data username!";
            throw ge;
        }
    }

    /**
     * Geocodes one address given as unformatted lines in addrARR for the named country and writes
     * the best match into result[0] through setResult. mode is upper-cased and turned into a
     * MatchMode; a null mode is passed on as null. Every exception, including the
     * GeocoderExceptions raised here, is caught and printed, so a failure shows only as an
     * unchanged result[0].
     */
    public static void geocodeAddress(ARRAY addrARR, String countryName, String userName, String mode, SQLParserStub[] result) 
        throws SQLException, XSLException,GeocoderException, LBSException, IOException, SAXException, ProfileValidatorException  {
        try{
            if(userName==null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Null geocoder data username!";
                throw ge;
            }
            if(mode!=null) mode= mode.toUpperCase();
            String uName = userName.toUpperCase();
            if(initializedCountryNameTable.get(uName) == null) {
                // country name table is not initialized.
                // initialize country name table
                initializeCountryNameTable(uName);
            }

            // Unlike the batch path, countryName is passed to the lookup without upper-casing.
            String country2 = CountryNameTable.getCountryCode2(countryName);
            if(country2 == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Country name not recoganized:" + countryName;
                throw ge;
            }
            if(initializedUsers.get(country2 + ":" + uName) == null) {
                initializeDBUser(uName, country2);
            }

            // Each SQL array element becomes one unformatted address line; the parser below splits
            // them into address fields.
            String[] addr = (String[])addrARR.getArray();
            GeocoderAddress address = new GeocoderAddress();
            address.unformattedAddressLines = addr;
            address.country  = country2;
            address.matchMode = new MatchMode(mode);
            
            if(conn == null) {
                conn =  new OracleDriver().defaultConnection();
            }

            // The geocoder is looked up before the parser, so a missing geocoder is reported even
            // when the parser is also missing.
            GenericGeocoder geocoder = (GenericGeocoder)geocoders.get(address.country + ":" + uName);
            if(geocoder == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Geocoder for country:" + address.country + " in user " + uName;
                throw ge;
            }
          
            AddressParser ad = SQLParserStub.parsers.getParser(address.country, uName);
            if(ad == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Address Parser for country:" + address.country + " in user " + uName;
                throw ge;
            }
            ad.parse(address);

            ArrayList out = geocoder.geocode(address);
            
            // Only the first match is kept; with no match a blank address is written, which
            // setResult reports as "Not found" when its errorMessage is null.
            if(out != null && out.size()>0) {
                address = (GeocoderAddress)out.get(0);
            }else {
                address = new GeocoderAddress();
            }
            
            // result must hold at least one element; index 0 receives the copied fields.
            setResult(result[0], address);

        }catch(Exception e) {
            // The exception ends here after its stack trace is printed; nothing reaches the
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * Geocodes the first address encoded in addr (the text form read by loadAddresses) and writes
     * its best match into result[0]; any further addresses in the text are ignored. Like the array
     * overload, it catches every exception, prints it and leaves result[0] as it was.
     */
    public static void geocodeAddress(String addr, String userName, SQLParserStub[] result) 
        throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException {

        try {
            if(userName==null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Null geocoder data username!";
                throw ge;
            }

            String uName = userName.toUpperCase();
            if(initializedCountryNameTable.get(uName) == null) {
                // country name table is not initialized.
                // initialize country name table
                initializeCountryNameTable(uName);
            }
            
            // loadAddresses has already converted the country, falling back to US when the name is
            // unknown.
            ArrayList addresses = loadAddresses(addr);
            
            // One blank result serves both the empty-input case and the no-match case.
            GeocoderAddress notFound = new GeocoderAddress();
            GeocoderAddress address;
            if(addresses != null && addresses.size()!=0) {
                address = (GeocoderAddress)addresses.get(0);
                // initialize the user
                String countryStr = address.country;
                // The already converted value is looked up again; a null result ends the call
                // through the exception below.
                address.country = CountryNameTable.getCountryCode2(address.country);
                if(address.country == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Country name not recoganized:" + countryStr;
                    throw ge;
                }
                
                
                if(initializedUsers.get(address.country + ":" + uName)==null) {
                    initializeDBUser(uName, address.country);
                }
                if(conn == null) {
                    conn =  new OracleDriver().defaultConnection();
                }

                GenericGeocoder geocoder = (GenericGeocoder)geocoders.get(address.country + ":" + uName);
                if(geocoder == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Cannot find Geocoder for country:" + address.country + " in user " + uName;
                        throw ge;
                }

                AddressParser ad = SQLParserStub.parsers.getParser(address.country, uName);
                if(ad == null) {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Cannot find Address Parser for country:" + address.country + " in user " + uName;
                        throw ge;
                }            
                
                // Fills the parsed fields that geocode reads, so it must run before the geocode
                // call.
                ad.parse(address);

                final ArrayList out = geocoder.geocode(address);

                if(out != null && out.size()>0) {
                    address = (GeocoderAddress)out.get(0);
                }else {
                    address = notFound;
                }
            } else address = notFound;
            
            // Also reached when addr held no complete address, which writes the blank address.
            setResult(result[0], address);
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse geocodes the point (xCoord, yCoord) in the given srid within country and writes the
     * resulting address into results[0]. A negative srid is replaced by the srid from the country
     * profile when a reverse geocoder exists. Unlike the forward overloads, exceptions propagate
     * to the caller.
     */
    public static void reverseGeocodeAddress(String userName, double xCoord, double yCoord, int srid, String country, SQLParserStub[] results) 
        throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException {
        if(userName != null) {
            String uName = userName.toUpperCase();
            if(initializedCountryNameTable.get(uName) == null) {
                // country name table is not initialized.
                // initialize country name table
                initializeCountryNameTable(uName);
            }

            String country2 = CountryNameTable.getCountryCode2(country);
            if(country2 == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Country name not recoganized:" + country;
                throw ge;
            }

            if(initializedUsers.get(country2 + ":" + uName) == null) {
                initializeDBUser(uName, country2);
            }

            ReverseGeocoder geocoder = 
                (ReverseGeocoder)reverseGeocoders.get(country2 + ":" + uName);

            // The srid lookup runs before the null check below and only when a geocoder is found;
            // e.g. srid -1 with a profile srid text of "1234" becomes 1234.
            if(srid < 0 && geocoder != null) {
                CountryProfile cp = geocoder.getCountryProfile(country2);
                
                try {        
                    // A missing or non-numeric profile srid is ignored, leaving the negative value
                    // for the point.
                    srid = Integer.parseInt(cp.getSrid());
                } catch (Exception e) { }
            }

            if(geocoder == null) {
                GeocoderException ge = new GeocoderException();
                ge.description = "Cannot find Reverse Geocoder for country:" + country2 + " in user " + uName;
                throw ge;
            }
            // The point carries the coordinates and srid, and its country is set to the converted
            // code before the call.
            GeocoderAddress point = new GeocoderAddress(xCoord, yCoord, srid);
            point.country = country2;
            GeocoderAddress address = geocoder.reverseGeocode(point);
            // results must hold at least one element.
            setResult(results[0], address);
            return;
        } else {
            GeocoderException ge = new GeocoderException();
            ge.description = "Null geocoder data username!";
            throw ge;
        }
    }
    
    /**
     * Copies the geocoder's result fields into the SQL-facing result object, converting values
     * where the SQL side needs strings. region comes from order1, the side char and the two
     * street-type flags become strings ("T" or "F"), a null match mode becomes "DEFAULT", missing
     * coordinates become 0, and a null errorMessage becomes "Not found".
     */
    private static void setResult(SQLParserStub result,
                                  GeocoderAddress address) {
        result.settlement = address.settlement;
        result.municipality = address.municipality;
        result.name = address.name;
        result.region = address.order1;
        result.country = address.country;
        result.edgeId = address.edgeId;
        result.errorMessage = address.errorMessage==null?"Not found":address.errorMessage.toString();
        result.houseNumber = address.houseNumber;
        result.percent = address.percent;
        result.postalCode = address.postalCode;
        result.fullPostalCode = address.fullPostalCode;
        result.side = address.side;
        result.street = address.street;
        result.baseName = address.baseName;
        result.streetPrefix = address.streetPrefix;
        result.streetSuffix = address.streetSuffix;
        result.streetType = address.streetType;
        result.sideStr = address.side + "";
        result.streetTypeAttachedStr = address.streetTypeAttached?"T":"F";
        result.streetTypeBeforeStr = address.streetTypeBefore?"T":"F";
        result.matchMode = address.matchMode==null?"DEFAULT":address.matchMode.matchModeStr;
        // Coordinates are stored x first, so index 0 is the longitude and index 1 the latitude.
        result.longitude = address.coordinates==null?0:address.coordinates[0];
        result.latitude =  address.coordinates==null?0:address.coordinates[1];
        result.matchCode = address.matchCode;
        result.matchVector = address.getMatchVector();
    }

    /**
     * Initializes every country listed in the user's gc_country_profile table; the null country
     * selects that branch of the two-argument form, which marks the key "null:USER".
     */
    private static void initializeDBUser(String uName) 
        throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException {
        initializeDBUser(uName, null);
    }

    /**
     * Builds, for uName and one country or all of the user's countries, the address parser, the
     * ReverseGeocoder and the GenericGeocoder, and stores them in the static maps under
     * "CODE:USER". It creates the maps and parser pool on first use and returns at once when the
     * key is already marked in initializedUsers. All objects built in one call share a single
     * GeocoderConfig on the shared connection.
     */
    private static void initializeDBUser(String uName, String country) 
        throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException  {
    
        if(conn == null) {
            conn =  new OracleDriver().defaultConnection();
        }
        
        if(country != null) {
            // If the lookup gives null for a given name, country becomes null and the
            // all-countries branch below runs under the key "null:USER".
            country = CountryNameTable.getCountryCode2(country);
        }
        
        // Keeps the key and the quoted schema name consistent even if a caller passes a lower-case
        // name.
        uName = uName.toUpperCase();
        // initialize geocoders. The key is marked only at the end, once every parser is built, so
        // a failed initialization is tried again on the next call.
        String key = country + ":" + uName;
        if(initializedUsers.get(key)!=null) return;
        // Stays true only if every addParserFromDB call returned a parser.
        boolean built = true;
        ArrayList countryList = null;
        
        // Created lazily so the entry points find non-null maps once any user has been
        // initialized.
        if(geocoders == null) geocoders = new Hashtable();
        if(reverseGeocoders == null) reverseGeocoders = new Hashtable();
        if(SQLParserStub.parsers == null) SQLParserStub.parsers = new AddressParserPool();
        
        final int bufferWidth = 75;
        final int numberOfLines = 4;
        // The width and line count are passed to GeocoderConfig as given; the connection must
        // already be open, which the check above ensures.
        final GeocoderConfig gc = new GeocoderConfig(bufferWidth, numberOfLines, conn);
        
        if(country==null) {
            countryList = readCountryList(uName);
            // One profile list covering all of the user's countries is shared by every geocoder
            // built in the loop.
            final CountryProfileList cpl = new CountryProfileList(gc, uName);
            
            for (int i=0; i<countryList.size(); i++) {
                country = (String)countryList.get(i);
                // Null or empty codes read from the profile table are skipped.
                if(country==null || country.length()==0) continue;
                country = country.toUpperCase();
                // A failed parser load does not stop the loop; the geocoders are still stored, and
                // a later call replaces them with new ones.
                if (SQLParserStub.parsers.addParserFromDB(conn, country, uName) == null) built = false;
                ReverseGeocoder revgeocoder = new ReverseGeocoder(gc, cpl);
                reverseGeocoders.put(country + ":" + uName, revgeocoder);
                
                final GenericGeocoder geocoder = 
                    new GenericGeocoder(gc, SQLParserStub.parsers, cpl, uName);
                geocoders.put(country+":"+uName, geocoder);
            }
        } else {
            // Here the profile list is restricted to the single requested country.
            final CountryProfileList cpl = 
                new CountryProfileList(gc, uName, country);
            if (SQLParserStub.parsers.addParserFromDB(conn, country, uName) == null) built = false;
            final ReverseGeocoder revgeocoder = new ReverseGeocoder(gc, cpl);
            reverseGeocoders.put(country + ":" + uName, revgeocoder);
            
            final GenericGeocoder geocoder = 
                new GenericGeocoder(gc, SQLParserStub.parsers, cpl, uName);
            geocoders.put(country+":"+uName, geocoder);
        }
        // The key comes from the arguments, so an all-countries call marks "null:USER" rather than
        // each "CODE:USER"; the entry points check the per-country key and so still call
        // initializeDBUser for each country they use.
        if (built) initializedUsers.put(key, uName);
    }
    
    /**
     * Loads the user's country-name entries from the COUNTRY_NAME section of gc_parser_profiles
     * into the static CountryNameTable, once per user name. The user is marked only after every
     * row has been read, so an exception leaves it unmarked and the next call reads the rows
     * again. Entries from all users go into the same table.
     */
    private static void initializeCountryNameTable(String uName) 
        throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException{
        
        if(conn == null) {
            conn =  new OracleDriver().defaultConnection();
        }
        uName = uName.toUpperCase();
        // initialize country name table
        if(initializedCountryNameTable.get(uName)!=null) {
            return;
        }
        
        // The schema name is quoted, so it must match the stored upper-case form exactly; e.g.
        // GC_USER gives "GC_USER".gc_parser_profiles.
        String selectCommand = "SELECT * FROM "+quoteIdentifier(uName)+".gc_parser_profiles WHERE section_label = 'COUNTRY_NAME'";
        PreparedStatement pStmt =conn.prepareStatement(selectCommand);
        ResultSet rSet = pStmt.executeQuery();
        // The finally block closes the result set and statement even when a row fails validation.
        try {
            while (rSet.next()) {
                updateCountryTableDB(rSet);
            }
        } finally {
            rSet.close();
            pStmt.close();
        }
        initializedCountryNameTable.put(uName, uName);
    }

    /**
     * Reads the keywords array column of the current row and adds it to CountryNameTable as one
     * country entry.
     */
    private static void updateCountryTableDB(ResultSet rs) 
        throws SQLException, ProfileValidatorException, UnsupportedEncodingException {   
        
        String[] keywords = null;
        ARRAY array = null;
        
        try {
            array = (ARRAY) ((OracleResultSet) rs).getArray( "keywords");
        } catch(SQLException se) {
            // An "Exhausted Resultset" error is turned into a ProfileValidatorException about the
            // missing country-name definition; every other SQLException is rethrown as is.
            if(se.getMessage().compareTo("Exhausted Resultset")==0) {
                throw new ProfileValidatorException("Country name definition is missing from profile.");
            } else {
                throw se;
            }
            
        }
        keywords = (String[])array.getArray();
        
        String[] tempArray = new String[keywords.length];
        for (int i=0; i<tempArray.length; i++) {
            // Each keyword is copied through a UTF-8 encode and decode round trip before it is
            // stored.
            tempArray[i] = new String(keywords[i].getBytes("UTF-8"), "UTF-8");
        }
        
        CountryNameTable.addCountryEntry(tempArray);
        
    }
    
    /**
     * Parses s into a DOM document without validation. The bytes come from String.getBytes(), so
     * the platform default charset does the encoding; a SAXParseException is rethrown unchanged.
     */
    public static XMLDocument parseString(String s) 
        throws IOException, SAXException {
        XMLDocument document = null;
        DOMParser parser = new DOMParser();
        ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes());
        // non-validating
        parser.setValidationMode(0);
        
        try {
            parser.parse(is);
            document = parser.getDocument();
      
        } catch(SAXParseException s2) {
            throw s2;
            
        }
        
        return document;
    }            
    
    /**
     * Builds a GeocoderAddress from a STRUCT by attribute position, leaving a field at its default
     * when its attribute is null. The struct must have at least 30 attributes, indexed 0 to 29.
     */
    public static final GeocoderAddress load(STRUCT struct) throws SQLException {
        final Datum[] attrs = struct.getOracleAttributes();
        
        GeocoderAddress address = new GeocoderAddress();
        if (attrs[0] != null) address.id = attrs[0].longValue();
        // Attribute 0 fills both id, through longValue, and name, through stringValue.
        if (attrs[0] != null) address.name = attrs[0].stringValue();
        
        if (attrs[1] != null) address.street = attrs[1].stringValue();
        if (attrs[2] != null) address.intersectStreet = attrs[2].stringValue();
        if (attrs[3] != null) address.secUnit = attrs[3].stringValue();
        if (attrs[4] != null) address.builtUpArea = attrs[4].stringValue();
        if (attrs[5] != null) address.subArea = attrs[5].stringValue();
        if (attrs[6] != null) address.order8 = attrs[6].stringValue();
        if (attrs[7] != null) address.order2 = attrs[7].stringValue();
        if (attrs[8] != null) address.order1 = attrs[8].stringValue();
        if (attrs[9] != null) address.country = attrs[9].stringValue();
        if (attrs[10] != null) address.postalCode = attrs[10].stringValue();
        if (attrs[11] != null) address.postalAddonCode = attrs[11].stringValue();
        if (attrs[12] != null) address.fullPostalCode = attrs[12].stringValue();
        if (attrs[13] != null) address.lastline = attrs[13].stringValue();
        if (attrs[14] != null) address.poBox = attrs[14].stringValue();
        if (attrs[15] != null) address.houseNumber = attrs[15].stringValue();
        if (attrs[16] != null) address.baseName = attrs[16].stringValue();
        if (attrs[17] != null) address.streetType = attrs[17].stringValue();
        
        boolean streetTypeBefore = false;
        // The flag is true when the text starts with T in any case, e.g. "t" or "TRUE"; anything
        // else, or null, gives false.
        if (attrs[18] != null && attrs[18].stringValue().toUpperCase().startsWith("T"))
            streetTypeBefore = true;
        address.streetTypeBefore = streetTypeBefore;
        
        
        boolean streetTypeAttached = false;
        if (attrs[19] != null && attrs[19].stringValue().toUpperCase().startsWith("T"))
            streetTypeAttached = true;
        address.streetTypeAttached = streetTypeAttached;
        
        if (attrs[20] != null) address.streetPrefix = attrs[20].stringValue();
        if (attrs[21] != null) address.fullStreetPrefix = attrs[21].stringValue();
        if (attrs[22] != null) address.streetSuffix = attrs[22].stringValue();
        if (attrs[23] != null) address.fullStreetSuffix = attrs[23].stringValue();
        if (attrs[24] != null) address.rangeFrom = attrs[24].intValue();
        if (attrs[25] != null) address.rangeTo = attrs[25].intValue();
        // Only the first character of the side text is kept.
        if (attrs[26] != null) address.side = attrs[26].stringValue().charAt(0);
        
        if (attrs[27] != null) address.percent = attrs[27].doubleValue();
        if (attrs[28] != null) address.edgeId = attrs[28].longValue();
        if (attrs[29] != null) address.errorMessage = new StringBuffer(attrs[29].stringValue());
        return address;
    }

    // implementation of the SQLData interface for the SQL APIs.
    public String getSQLTypeName() throws java.sql.SQLException {
        return sql_type;
    }

    /**
     * Reads the four attributes in declared order: latitude, longitude, matchCode, stringScore;
     * writeSQL must keep the same order, or values land in the wrong attributes.
     */
    public void readSQL(SQLInput stream, String typeName) 
        throws java.sql.SQLException {
        sql_type = typeName;
        latitude = stream.readDouble();
        longitude = stream.readDouble();
        matchCode = stream.readInt();
        stringScore = stream.readInt();
    }

    /**
     * Writes the attributes in the same order readSQL reads them.
     */
    public void writeSQL(SQLOutput stream) throws java.sql.SQLException {
        stream.writeDouble(latitude);
        stream.writeDouble(longitude);
        stream.writeInt(matchCode);
        stream.writeInt(stringScore);
    }

    /*
     *Process trunk of info to build GeocoderAddress array
     */
    public static ArrayList loadAddresses(String info) throws GeocoderException {
        // Splits info into addresses: a section ends at an unescaped ';' and a backslash makes the
        // next character literal. Sections 0 to 2 hold id, country and match mode. A non-empty
        // section 3 holds unformatted lines, each ended by ':', and closes the address; an empty
        // section 3 is followed by structured fields in sections 4 to 29, and section 29 closes
        // the address. Example: "7;US;DEFAULT;1 MAIN ST:NASHUA NH:;" gives one address with id 7
        // and two lines. Text after the last closing section is dropped.
        ArrayList addrs = new ArrayList(20);
        // Null input, as SQLParserStub.isNull judges it, gives an empty list.
        if(SQLParserStub.isNull(info)) return addrs;
        StringBuffer buff = new StringBuffer(100);
        GeocoderAddress address = new GeocoderAddress();
        int i = 0; // char counter
        int sectionNumber = 0; // the section counter, used to indicate
        // the part of the input string the code is working
        // on
        for(i=0; i<info.length(); i++){
            // Inside section 3 a backslash before ':' is kept, so the line splitter below can tell
            // an escaped colon from a line separator; elsewhere the backslash is dropped and the
            // next character taken literally.
            if(info.charAt(i)=='\\' &&
               (sectionNumber!=3 || 
                info.charAt(i+1)!=':')) {
                i++;
                buff.append(info.charAt(i));
            }else if( info.charAt(i)==';') {
                // The section text is upper-cased before use, which also affects names and free
                // text.
                String tmp = buff.toString().toUpperCase();
                switch(sectionNumber) {
                // A non-numeric id is ignored, leaving the default.
                case 0:
                    try{
                        address.id = Long.parseLong(tmp);
                    }catch(Exception e){}
                    break;
                    
                case 1:
                    // Unknown country names fall back to US here instead of failing.
                    address.country = CountryNameTable.getCountryCode2(tmp);
                    if(address.country == null) {
                        // use default US.
                        address.country="US";
                    }
                    break;
                    
                case 2:
                    address.matchMode = new MatchMode(tmp);
                    break;
                    
                // An empty section 3 falls through to the break and moves on to the structured
                // sections.
                case 3: if(tmp.length()>0) { // unformatted address lines
                    StringBuffer sb = new StringBuffer(100);
                    ArrayList alist = new ArrayList(5);
                    for (int j=0; j<tmp.length(); j++) {
                        // "\:" inside a line becomes a literal ':'; e.g. "A\:B:" gives the single
                        // line "A:B".
                        if(tmp.charAt(j)=='\\' && j+1<tmp.length() && tmp.charAt(j+1)==':') {
                            sb.append(':');
                            j++;
                        } else if(tmp.charAt(j)==':') {
                            alist.add(sb.toString());
                            sb.delete(0,sb.length());
                        } else {
                            sb.append(tmp.charAt(j));
                        }
                    }
                    // Without any ':' the address keeps no unformatted lines but is still added.
                    if(alist.size()>0) {
                        
                        address.unformattedAddressLines = new String[alist.size()];
                        for (int j=0; j<alist.size(); j++) {
                            address.unformattedAddressLines[j] = (String)alist.get(j);
                        }
                    }
                    
                    addrs.add(address);
                    sectionNumber = 0;
                    buff.delete(0, buff.length());
                    address = new GeocoderAddress();
                    // continue skips the section increment below, so the next address starts again
                    // at section 0.
                    continue;
                }
                    break;
                    
                case 4:
                    address.name = tmp;
                    break;
                    
                case 5:
                    address.street = tmp;
                    break;
                    
                case 6:
                    address.intersectStreet = tmp;
                    break;
                    
                case 7:
                    address.secUnit = tmp;
                    break;
                    
                case 8:
                    address.subArea = tmp;
                    break;
                    
                case 9:
                    address.builtUpArea = tmp;
                    break;
                    
                case 10:
                    address.order1 = tmp;
                    break;
                case 11:
                    address.postalCode = tmp;
                    break;
                case 12:
                    address.postalAddonCode = tmp;
                    break;
                case 13:
                    address.fullPostalCode = tmp;
                    break;
                case 14:
                    address.poBox = tmp;
                    break;
                    
                case 15:
                    address.houseNumber = tmp;
                    break;
                    
                case 16:
                    address.baseName = tmp;
                    break;
                    
                case 17:
                    address.streetType = tmp;
                    break;
                    
                case 18:
                    // Only the text "T" sets the flag; after upper-casing, "t" counts too.
                    address.streetTypeBefore = tmp.equals("T");
                    break;
                    
                case 19:
                    address.streetTypeAttached = tmp.equals("T");
                    break;
                    
                case 20:
                    address.streetPrefix = tmp;
                    break;
                    
                case 21:
                    address.streetSuffix = tmp;
                    break;
                    
                case 22:
                    // An empty section gives the NUL character as the side.
                    address.side = tmp.length()>0?tmp.charAt(0):'\0';
                    break;
                    
                case 23:
                    try{
                        address.percent = Double.parseDouble(tmp);
                    }catch(Exception e){}
                    break;
                    
                case 24:
                    try {
                        address.edgeId = Long.parseLong(tmp);
                    }catch(Exception e){}
                    break;
                    
                case 25:
                    address.errorMessage = new StringBuffer(tmp);
                    break;
                    
                case 26:
                    try {
                        address.matchCode = Integer.parseInt(tmp);
                    }catch(Exception e){}
                    break;
                    
                case 27:
                    address.lastline = tmp;
                    break;
                    
                case 28:
                    // Coordinates are created only when the x section is not null; an unparsable x
                    // leaves 0.0 in place but still marks the address for reverse geocoding in
                    // batchGeocodeAddress.
                    if(!SQLParserStub.isNull(tmp)) {
                        address.coordinates = new double[2];
                        try {
                            address.coordinates[0] = Double.parseDouble(tmp);
                        }catch(Exception e){}
                    }
                    break;
                    
                case 29:
                    // The y value is used only when the x section created the coordinate array.
                    if(SQLParserStub.isNull(tmp) || address.coordinates==null) {
                    } else {
                        try {
                            address.coordinates[1] = Double.parseDouble(tmp);
                        }catch(Exception e){}
                    }
                    // Section 29 closes the structured form whether or not coordinates were given.
                    addrs.add(address);
                    sectionNumber=0;
                    buff.delete(0, buff.length());
                    address = new GeocoderAddress();
                    continue;
                }
                // Advances to the next section and clears the buffer for its text.
                sectionNumber++;
                buff.delete(0, buff.length());
            }else {
                buff.append(info.charAt(i));
            }
            
        }
        
        return addrs;
    }
    
    /*
     *Escape string, prefix '\' to 
     *the characters ';', ':' and '\'
     */
    static String escape(String str) {
        // Prefixes each ';', ':' and '\' with '\' so loadAddresses reads them as literal
        // characters; e.g. "A;B" becomes "A\;B". Null becomes the empty string, and strings
        // without any of these characters are returned unchanged.
        if(str==null) return "";
        if (str.indexOf("\\")>=0 || str.indexOf(";")>=0 
            || str.indexOf(":")>=0) {
            // The capacity is only a starting size; the buffer grows as needed.
            StringBuffer sb = new StringBuffer(str.length()+2);
            for (int i=0; i<str.length(); i++) {
                if(str.charAt(i)=='\\' || str.charAt(i)==';' || 
                   str.charAt(i)==':')  {
                    sb.append("\\" + str.charAt(i));
                } else {
                    sb.append(str.charAt(i));
                }
            }
            return sb.toString();
        } else {
            return str;
        }
        
    }
   

    /**
     * Appends the text form of address to out: id, country and match mode, then either the
     * unformatted lines, each followed by ':', in one section, or an empty section followed by the
     * structured fields, the coordinates and the match vector. Each section ends with ';'; string
     * fields pass through escape, while numbers, flags and the side char are written directly.
     */
    public static void putAddressIntoStringBuffer(StringBuffer out, GeocoderAddress address) {
        out.append(address.id);
        out.append(';');
        out.append(escape(address.country));
        out.append(';');
        // A null match mode is written as "DEFAULT".
        out.append(escape(address.matchMode!=null?address.matchMode.matchModeStr:"DEFAULT"));
        out.append(';');
        if(address.unformattedAddressLines!=null && address.unformattedAddressLines.length>0) {
            for(int i=0; i<address.unformattedAddressLines.length; i++) {
                out.append(escape(address.unformattedAddressLines[i])).append(':');
            }
            out.append(';');
        } else {
            // The empty section 3 tells loadAddresses that structured fields follow.
            out.append(';');
            out.append(escape(address.name));
            out.append(';');
            out.append(escape(address.street));
            out.append(';');
            out.append(escape(address.intersectStreet));
            out.append(';');
            out.append(escape(address.secUnit));
            out.append(';');
            out.append(escape(address.settlement));
            out.append(';');
            out.append(escape(address.municipality));
            out.append(';');
            out.append(escape(address.getRegion()));
            out.append(';');
            out.append(escape(address.postalCode));
            out.append(';');
            out.append(escape(address.postalAddonCode));
            out.append(';');
            out.append(escape(address.fullPostalCode));
            out.append(';');
            out.append(escape(address.poBox));
            out.append(';');
            out.append(escape(address.houseNumber));
            out.append(';');
            out.append(escape(address.baseName));
            out.append(';');
            out.append(escape(address.streetType));
            out.append(';');
            out.append(address.streetTypeBefore?"T":"F");
            out.append(';');
            out.append(address.streetTypeAttached?"T":"F");
            out.append(';');
            out.append(escape(address.streetPrefix));
            out.append(';');
            out.append(escape(address.streetSuffix));
            out.append(';');
            out.append(address.side);
            out.append(';');
            out.append(address.percent);
            out.append(';');
            out.append(address.edgeId);
            out.append(';');
            out.append(address.errorMessage!=null?escape(address.errorMessage.toString()):"");
            out.append(';');
            out.append(address.matchCode);
            out.append(';');
            out.append(escape(address.lastline));
		
            out.append(';');
            // Missing coordinates write two empty sections; present ones write x and y, e.g.
            // "1.5;2.5;".
            out.append(address.coordinates==null?";;":(address.coordinates[0] + ";" + address.coordinates[1] + ";"));
            // The match vector is appended without escaping and followed by a closing ';'.
            out.append(address.getMatchVector());
            out.append(';');
        }
    }

    /**
     * Replaces the shared connection used by later initialization and by the entry points; users
     * and countries already marked in initializedUsers are not rebuilt.
     */
    public static void setConnection(Connection conn) {
        SQLGeocoderStub.conn = conn;
    }


    /**
     * Returns the country_code_2 column of every row in the user's gc_country_profile table, in
     * the order the query returns them; values may be null, which initializeDBUser skips.
     */
    private static ArrayList readCountryList(String uName) throws SQLException {
        PreparedStatement st;
        ResultSet rs;
        ArrayList countryList = new ArrayList(20);
        String selectCommand = "select country_code_2 from " + quoteIdentifier(uName) + "." + "gc_country_profile";
        st = conn.prepareStatement(selectCommand);
        rs = st.executeQuery();
        while (rs.next()) {
            countryList.add(rs.getString(1));
        }
        rs.close();
        st.close();
        
        return countryList;
    }

    // quotes a schema name so that it cannot change the statement it is put into
    private static String quoteIdentifier(String name) {
        // Wraps name in double quotes and doubles any embedded quote, e.g. GC_USER becomes
        // "GC_USER" and A"B becomes "A""B". Quoted names are case-sensitive in Oracle SQL, which
        // is why callers upper-case the user name first.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    
}
