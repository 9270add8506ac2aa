package oracle.spatial.geocoder.parser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.sql.ARRAY;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
Represents the address format profile.
A profile contains information specific to a country such as -
- Country name as it should appear in the formatted address
- String representing address format
- Various special keyword tables such as street type, street prefix, street
  suffix, city, region, dictionary, etc.
This information is used during address parsing and formatting.
*/
public class AddressFormatProfile {

    private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AddressFormat");

    /**
     * readTable uses these section numbers to choose the field that receives a parsed table.
     */
    static final int IN_LINE_STREET_TYPE_KEYWORD = 0;
    static final int STREET_TYPE_KEYWORD = 1;
    static final int SECOND_UNIT_KEYWORD = 2;
    static final int STREET_PREFIX_KEYWORD = 3;
    static final int STREET_SUFFIX_KEYWORD = 4;
    static final int REGION_LIST = 5;
    static final int CITY_LIST = 6;
    static final int LOCALITY_KEYWORD_DICTIONARY = 7;
    static final int STREET_KEYWORD_DICTIONARY = 8;
    static final int COMMON_KEYWORD_DICTIONARY = 9;
    static final int PO_BOX_KEYWORD = 10;
    static final int PLACE_NAME_KEYWORD = 11;
    
    
    /**
     * Entries 0 and 1 are read as the two- and three-letter country codes. A profile read from a
     * file has at least three entries.
     */
    String countryTable[] = null;
    String formatString = null;
    
    String regionTable[][] = null;
    String cityTable[][] = null;
    String streetTypeTable[][] = null;
    String inLineStreetTypeTable[][] = null;
    String streetPrefixTable[][] = null;
    String streetSuffixTable[][] = null;
    String secondUnitTable[][] = null;
    String commonDictionaryTable[][] = null;
    String localityDictionaryTable[][] = null;
    String streetDictionaryTable[][] = null;
    String poBoxTable[][] = null;
    String placeNameTable[][] = null;

    String profileFile = "";
    /**
     * These flags are set only by updateTableDB, one row at a time, so a section with no rows
     * leaves its flag false. They stay false for a profile read from a file. validateRegionTag and
     * validateFormatKeywords depend on them.
     */
    boolean foundInlineStreetTypeKeywordTable = false;
    boolean foundStreetTypeKeywordTable = false;
    boolean foundRegionList = false;
    boolean foundPOBoxKeywordTable = false;
    boolean foundSecondUnitKeywordTable = false;
    
  /**
     Creates an empty AddressFormatProfile object.
  */
    public AddressFormatProfile() {
    }

  /**
     Creates an AddressFormatProfile object corresponding to a given
     profile file.
     @param fileName Profile file
     @throws GeocoderException when fileName is empty or the profile
     file cannot be opened
  */
    public AddressFormatProfile(String fileName) throws GeocoderException {
        // Names that are null, empty or whitespace-only are rejected before any file access.
        if (fileName == null || fileName.trim().length() == 0) {
            GeocoderException e = new GeocoderException();
            e.description = "Empty address profile name!";
            throw e;
        }
        
        BufferedReader reader = null;
        try {
            // Any failure to open the file is reported as a GeocoderException naming the file. The
            // underlying exception is not attached.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
        } catch (Exception e) {
            GeocoderException ge = new GeocoderException();
            ge.description = "Error in opening address profile "+fileName;
            throw ge;
        }

        // profileFile is set only after the file has opened.
        profileFile = fileName;
        if (reader != null) {
            try {
                readDataFromProfile(reader);
            } finally {
                try { reader.close(); } catch (IOException e) { }
            }
        }
    }

  /**
     Creates an AddressFormatProfile object corresponding to a given
     country code.
     @param countryCode Country code
     @param conn A connection to Oracle database
     @param geocoderSchema Name of Geocoder schema
     @throws GeocoderException when countryCode is empty
     @throws SQLException on any error in accessing the profile table from the
     database
     @throws IOException on any stream reading errors
     @throws ProfileValidatorException on any address format string validation
     error
     @throws XSLException on any error in parsing address format string
  */
    public AddressFormatProfile(String countryCode, Connection conn, String geocoderSchema) 
        throws GeocoderException, SQLException, IOException, ProfileValidatorException, XSLException {
        if (countryCode == null || countryCode.trim().length() == 0) {
            GeocoderException e = new GeocoderException();
            e.description = "Country code is empty!";
            throw e;
        }
        // This path validates the format string, but it does not run validateProfile on the
        // country table.
        readDataFromProfileDB(conn, countryCode, geocoderSchema);
    }


  /**
     Reads all the profile information from the database
     @param conn Database connection
     @param countryCode Country code
     @param geocoderSchema Name of Geocoder schema
     @throws SQLException on any error in accessing the profile table from the
     database
     @throws IOException on any stream reading errors
     @throws ProfileValidatorException on any address format string validation
     error
     @throws XSLException on any error in parsing address format string
  */
    void readDataFromProfileDB(Connection conn, String countryCode, String geocoderSchema) 
        throws SQLException, IOException, ProfileValidatorException, XSLException {
        ResultSet rs;

        // COUNTRY_NAME is read first because updateCountryTableDB throws ProfileValidatorException
        // when that section has no row, and then no other section is queried. geocoderSchema goes
        // into the SQL text as given; only the country code is a bind parameter.
        String query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'COUNTRY_NAME'";        
        PreparedStatement stmt = conn.prepareStatement(query);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        try {
            updateCountryTableDB(rs);
        } finally {
            rs.close();
            stmt.close();
        }

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'IN_LINE_STREET_TYPE_KEYWORD'";
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);

        rs = stmt.executeQuery();
        inLineStreetTypeTable = updateTableDB(rs, inLineStreetTypeTable);
        rs.close();
        stmt.close();

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'STREET_TYPE_KEYWORD'";
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);

        rs = stmt.executeQuery();
        streetTypeTable = updateTableDB(rs, streetTypeTable);
        rs.close();
        stmt.close();

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'SECOND_UNIT_KEYWORD'";
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);

        rs = stmt.executeQuery();
        secondUnitTable = updateTableDB(rs, secondUnitTable);
        rs.close();
        stmt.close();

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'STREET_PREFIX_KEYWORD'";
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);

        rs = stmt.executeQuery();
        streetPrefixTable = updateTableDB(rs, streetPrefixTable);
        rs.close();
        stmt.close();
        
        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'STREET_SUFFIX_KEYWORD'";        
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);

        rs = stmt.executeQuery();
        streetSuffixTable = updateTableDB(rs, streetSuffixTable);
        rs.close();
        stmt.close();
        
        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'REGION_LIST'";        
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        regionTable = updateTableDB(rs, regionTable);
        rs.close();
        stmt.close();
        
        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'CITY_LIST'";
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);

        rs = stmt.executeQuery();
        cityTable = updateTableDB(rs, cityTable);
        rs.close();
        stmt.close();

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'LOCALITY_KEYWORD_DICTIONARY'";        
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        localityDictionaryTable = updateTableDB(rs, localityDictionaryTable);
        rs.close();
        stmt.close();

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'STREET_KEYWORD_DICTIONARY'";        
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        streetDictionaryTable = updateTableDB(rs, streetDictionaryTable);
        rs.close();
        stmt.close();

        query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'PO_BOX_KEYWORD'";        
        stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        poBoxTable = updateTableDB(rs, poBoxTable);
        rs.close();
        stmt.close();
        
         query = "select * from "+geocoderSchema+"."+"gc_parser_profiles where country_code = ? and section_label = 'PLACE_NAME_KEYWORD'";        
        stmt = conn.prepareStatement(query);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        placeNameTable = updateTableDB(rs, placeNameTable);
        rs.close();
        stmt.close();
        
        // read and validate the address format string
        query = "select address_format_string from "+geocoderSchema+"."+"gc_parser_profileAFS where country_code = ?";
        stmt = conn.prepareStatement(query);
        stmt.setString(1, countryCode);
        rs = stmt.executeQuery();
        // The format string must be loaded after every keyword section. validateAFS runs inside
        // readAFSFromProfileDB and checks the found flags that updateTableDB sets while these
        // sections load.
        try {
            readAFSFromProfileDB(rs, countryCode);
        } finally {
            rs.close();
            stmt.close();
        }
    }

  /**
     Reads the address format string from the database and validates it.
     The supplied resultSet is assumed to contain a single column
     and a single row.
     @param rs ResultSet object obtained from executing the SQL
     command for the country specified by <b>countryCode</b>
     @param countryCode Country code
     @throws SQLException on any error in accessing the profile table from the
     database     
     @throws IOException on any stream reading errors
     @throws ProfileValidatorException on any address format string validation
     error
     @throws XSLException on any error in parsing address format string
     @throws UnsupportedEncodingException on unsupported encoding
  */
    void readAFSFromProfileDB(ResultSet rs, String countryCode) 
        throws SQLException, IOException, ProfileValidatorException, XSLException, 
               UnsupportedEncodingException {
        Clob aFS;
        
        // read and validate Address Format String from database
        rs.next();
        // The result of rs.next() is ignored. An empty result shows up as the driver's "Exhausted
        // Resultset" error on getClob, which an exact message match maps to a missing-definition
        // error. Any other SQL error propagates unchanged.
        try {
            aFS = ((OracleResultSet) rs).getClob("address_format_string");
        } catch (SQLException sqe) {
            if (sqe.getMessage().compareTo("Exhausted Resultset") == 0) {
                throw new ProfileValidatorException("Address format definition is missing from profile.");
            } else {
                throw sqe;
            }
        }

        BufferedReader bufReader = new BufferedReader(aFS.getCharacterStream());
        // Each line is prefixed with "\n", so a format string read from the database begins with a
        // newline and uses \n line ends. Lines "a" and "b" give "\na\nb". The file path instead
        // trims lines and joins them with no separator.
        formatString = "";
        String str = bufReader.readLine();
        while (str != null) {

          // Encoding to UTF-8 and decoding again leaves well-formed text unchanged. Only an
          // unpaired surrogate would change, becoming '?'.
          byte[] bytes = str.getBytes("UTF-8");
          str =  new String(bytes, "UTF-8");
          formatString =  formatString + "\n" + str;
          str = bufReader.readLine();
        }
        
        validateAFS();
    }

  /**
     Reads all the information from the result set rs.
     It creates and returns the same information as a 2-D array of string objects.
     @param rs ResultSet object obtained from executing the SQL
     command for the country specified by <b>countryCode</b>
     @param curTable Current table containing data corresponding to one database section
     @throws SQLException on any error in accessing the profile table from the database
     @throws UnsupportedEncodingException on unsupported encoding
     @return Returns a 2-D array of string objects containing the items in a
     profile section.
  */

    String[][] updateTableDB(ResultSet rs, String curTable[][]) throws SQLException, UnsupportedEncodingException {
        ARRAY stringArray;
        
        ArrayList table = new ArrayList(100);
        String section = "";
        int noOfKeywords;
        int i;
        
        for (int rowCount=0; rs.next(); rowCount++) {
            try {
                section =  rs.getString("section_label");
            } catch (SQLException sqe) {
                // Here a message that merely begins with "Exhausted Resultset" ends the loop
                // quietly and returns the rows read so far. readAFSFromProfileDB and
                // updateCountryTableDB require an exact match.
                if (sqe.getMessage().startsWith("Exhausted Resultset")) {
                    break;
                } else {
                    throw(sqe);                    
                }
            }    
            
            // Section labels are matched by prefix. In-line street type rows set only their own
            // flag, not the street type flag.
            if (section.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
                foundInlineStreetTypeKeywordTable = true;
            else if (section.startsWith("STREET_TYPE_KEYWORD")) 
                foundStreetTypeKeywordTable = true;
            else if (section.startsWith("REGION_LIST")) 
                foundRegionList = true;
            else if (section.startsWith("PO_BOX_KEYWORD")) 
                foundPOBoxKeywordTable = true;
            else if (section.startsWith("SECOND_UNIT_KEYWORD")) 
                foundSecondUnitKeywordTable = true;
            
            String position = rs.getString("position");
            String separateness = rs.getString("separateness");

            String output = rs.getString("output_keyword");
            // A null output_keyword is stored as an empty string, as are null keywords below.
            if (output == null) output="";
            
            byte[] bytes = output.getBytes("UTF-8");
            output =  new String(bytes, "UTF-8");
            
            stringArray = (ARRAY) ((OracleResultSet)rs).getArray("keywords");
            String[] keywords = null;
            // A row with a null keywords column ends the whole section. The rows already collected
            // are returned, and later rows are not read.
            if (stringArray == null) {
                return ((String[][])table.toArray(new String[table.size()][]));
            } 
            
            keywords = (String[]) stringArray.getArray();
            
            noOfKeywords = keywords.length;
            
            int keywordOffset = 0;
            // Each of position and separateness that is null removes one slot from the row.
            if (position == null) keywordOffset++;
            if (separateness == null) keywordOffset++;
            
            String[] keywordStrings = null;
            if (section.startsWith("STREET_PREFIX_KEYWORD") || 
                section.startsWith("STREET_SUFFIX_KEYWORD")) {
                // Street prefix and suffix rows keep only the stored keyword array; position,
                // separateness and output_keyword are read but not stored in the row.
                keywordStrings = keywords;
            } else {
                // Rows other than street prefix and suffix are laid out as [position,
                // separateness, output, keywords...], with one slot dropped for each of position
                // and separateness that is null. Example: position and separateness both set,
                // output "AVE" and two keywords give 2 + 3 - 0 = 5 entries; with both null the row
                // is [output, keyword1, keyword2], 2 + 3 - 2 = 3 entries.
                keywordStrings = new String[noOfKeywords + 3 - keywordOffset];
                i=0;
                if (position != null) {
                    keywordStrings[0] = position;
                    i++;
                }
                if (separateness != null) {
                    keywordStrings[i] = separateness;
                    i++;
                }
                keywordStrings[i++] = output;
                for (int kwIndex=0; kwIndex < noOfKeywords; kwIndex++)
                    if (keywords[kwIndex] == null)
                        keywordStrings[i++] = "";
                    else {
                        bytes = keywords[kwIndex].getBytes("UTF-8");
                        keywordStrings[i++] = new String(bytes, "UTF-8");
                    }    
                
                }
            
            table.add(keywordStrings);
        }

        return ((String[][])table.toArray(new String[table.size()][]));        
    }

  /**
     Reads the country name table from the database.
     @param rs ResultSet object obtained from executing the SQL
     command for the COUNTRY_NAME section of a country
     @throws SQLException on any error in accessing the profile table from the database     
     @throws ProfileValidatorException when section COUNTRY_NAME is missing
     @throws UnsupportedEncodingException on unsupported encoding; should not occur                
  */    
    void updateCountryTableDB(ResultSet rs) throws SQLException, ProfileValidatorException, UnsupportedEncodingException {
        ARRAY stringArray;
        
        rs.next();
        try {
            stringArray = (ARRAY) ((OracleResultSet)rs).getArray("keywords");
        } catch (SQLException sqe) {
            if (sqe.getMessage().compareTo("Exhausted Resultset") == 0) {
                throw new ProfileValidatorException("Country name definition is missing from profile.");
            } else {
                throw sqe;
            }
        }
        String[] keywords = (String[]) stringArray.getArray();
        countryTable = new String[keywords.length];
        for (int i=0; i < countryTable.length; i++) {
        	byte[] bytes = keywords[i].getBytes("UTF-8");
        	countryTable[i] =  new String(bytes, "UTF-8");
        }
        // Every country table loaded from the database is also registered in CountryNameTable.
        CountryNameTable.addCountryEntry(countryTable);
    }  

  /**
     Validates an Address Format String. If there are any errors in the
     AFS an exception is raised.
     @throws IOException on any stream reading errors
     @throws XSLException on any error in parsing the address format string
     @throws ProfileValidatorException on any address format string validation
     error
  */    
    public void validateAFS()  throws IOException, XSLException, ProfileValidatorException {
        if (formatString.compareTo("") == 0)
            throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is empty.");
        
        XMLDocument xmlDoc = null;
        // The whole format string is lowercased before parsing, so tag names match in any letter
        // case and validateFormatKeywords sees lowercase keywords. The stored formatString keeps
        // its original case.
        String lowerCaseformatString = formatString.toLowerCase();
        try {
            xmlDoc = parseString(lowerCaseformatString);
        } catch (SAXException se) {
            throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is an invalid XML construct.");
        }

        // The checks follow the expected tree: address_format > address_line > street_address >
        // house_number, street_name (> base_name, street_type) and optional second_unit. The
        // optional po_box and postal_code tags, city or sub_area, and region all sit directly
        // under address_line. The first failing check throws.
        validateAddressFormatTag(xmlDoc);
        validateAddressLineTag(xmlDoc);
        
        validateSingletonTag(xmlDoc, "street_address", "address_line");
        validateSingletonTag(xmlDoc, "house_number", "street_address");
        validateSingletonTag(xmlDoc, "street_name", "street_address");
        validateOptionalSingletonTag(xmlDoc, "second_unit", "street_address");
        
        validateSingletonTag(xmlDoc, "base_name", "street_name");
        validateSingletonTag(xmlDoc, "street_type", "street_name");
        
        validateOptionalSingletonTag(xmlDoc, "po_box", "address_line");        
        validateCityORsubArea(xmlDoc);
        validateRegionTag(xmlDoc);
        
        validateOptionalSingletonTag(xmlDoc, "postal_code", "address_line");
        // Keyword references are checked only after the tag structure has passed, so a structural
        // error is reported first.
        validateFormatKeywords(lowerCaseformatString);
        validateSpecialFormatTags(xmlDoc);
    }
    

  /**
     Auxilary method for validateAFS().
     <pre>
     *Exactly one <address_format> tag should exist.
     *The address_format tag must be the root (highest-level) tag.
     </pre>     
     @param xmlDoc XML DOM representing the Address Format String 
  */    
   private void validateAddressFormatTag(XMLDocument xmlDoc) throws ProfileValidatorException {
       NodeList afsBlockNodeList = xmlDoc.getElementsByTagName("address_format");
       
       // getElementsByTagName searches the whole tree, so a second <address_format> nested
       // anywhere also fails here.
       if (afsBlockNodeList.getLength() != 1)
           throw new ProfileValidatorException("ADDRESS_FORMAT_STRING must have exactly one <address_format> block.");
       
       XMLNode afsBlockNode = (XMLNode) afsBlockNodeList.item(0);
       XMLNode rootORdoc = (XMLNode) afsBlockNode.getParentNode();
       
       // The DOM document node is named "#document", so this check passes only when
       // <address_format> is the document element.
       if (rootORdoc.getNodeName().compareTo("#document") != 0)
           throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_format> must be the root (highest-level) tag.");
   }
    
  /**
     Auxilary method for validateAFS().
     <pre>
     *At least one <address_line> block must exist.
     *The address_line tag must always be an immediate child of the address_format tag.
     </pre>     
     @param xmlDoc XML DOM representing the Address Format String     
  */      
    private void validateAddressLineTag(XMLDocument xmlDoc) throws ProfileValidatorException {
       NodeList afsBlockNodeList = xmlDoc.getElementsByTagName("address_line");
       
       int afsLineNodes = afsBlockNodeList.getLength();
       if (afsLineNodes == 0)
           throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: at least one <address_line> block must exist.");
       
       XMLNode afsBlockNode = null;
       XMLNode parentNode = null;
       
       for (int i=0; i < afsLineNodes; i++) {
           afsBlockNode = (XMLNode) afsBlockNodeList.item(i);
           parentNode = (XMLNode) afsBlockNode.getParentNode();
           // Only the direct parent is checked; an <address_line> nested any deeper fails.
           if (parentNode.getNodeName().compareTo("address_format") != 0)
               throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_line> must always be an immediate child of <address_format>");
       }
       
   }
   
  /**
     Auxilary method for validateAFS().
     <pre>
     *At most one <city> specification should exist.
     *At most one <sub_area> specification should exist.
     *<city> and <sub_area> specs cannot both be absent.
     </pre>     
     @param xmlDoc XML DOM representing the Address Format String     
  */         
    private void validateCityORsubArea(XMLDocument xmlDoc) throws ProfileValidatorException {
        NodeList cityNodeList = xmlDoc.getElementsByTagName("city");
        
        int cityFlag = 0;
        
        int cityNodes = cityNodeList.getLength();
        if (cityNodes == 1) {
            XMLNode cityNode = (XMLNode) cityNodeList.item(0);
            XMLNode parentNode = (XMLNode) cityNode.getParentNode();
            if (parentNode.getNodeName().compareTo("address_line") != 0)
                throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> must always be immediate child of <address_line>");
            cityFlag = 1;
        } else if (cityNodes > 1)
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <city> specification should exist.");
           
        NodeList subAreaNodeList = xmlDoc.getElementsByTagName("sub_area");
        
        int subAreaNodes = subAreaNodeList.getLength();
        if (subAreaNodes == 1) {
            XMLNode subAreaNode = (XMLNode) subAreaNodeList.item(0);
            XMLNode parentNode = (XMLNode) subAreaNode.getParentNode();
            if (parentNode.getNodeName().compareTo("address_line") != 0)
                throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <sub_area> must always be an immediate child of <address_line>");
            cityFlag = 1;
        } else if (subAreaNodes > 1)
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <sub_area> specification should exist.");
           
        
        // Either tag sets cityFlag, so zero means neither <city> nor <sub_area> exists.
        if (cityFlag == 0) 
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> and <sub_area> specs cannot both be absent.");
    }       
    
  /**
     Auxilary method for validateAFS().
     This method performs a simple validation of <region> (provinces, states, etc.)
     tag. If <region> has been referenced, it must have a <region_list> 
     table to go with it.
     @param xmlDoc XML DOM representing the Address Format String     
  */          
    private void validateRegionTag(XMLDocument xmlDoc) throws ProfileValidatorException {
        NodeList regionNodeList = xmlDoc.getElementsByTagName("region");
        
        int regionNodes = regionNodeList.getLength();
        
        if (regionNodes == 1) {
            XMLNode regionNode = (XMLNode) regionNodeList.item(0);
            XMLNode parentNode = (XMLNode) regionNode.getParentNode();
            if (parentNode.getNodeName().compareTo("address_line") != 0)
                throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> must always be an immediate child of <address_line>");
            
            // Because foundRegionList is set only by updateTableDB, a <region> tag passes only
            // after REGION_LIST rows have been loaded from the database.
            if (!foundRegionList)
                throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> specification exists in AFS, but REGION_LIST not found in profile.");
        } else if (regionNodes > 1)
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <region> specifications. AFS must have at most one.");
        
        
    }    
  /**
     Auxilary method for validateAFS().
     Generic method to validate tag such as:
     <pre>     
     *At most one <tag> specification should exist.
     *The <tag> tag must always be an immediate child of the <parent> tag.
     </pre>
     @param xmlDoc XML DOM representing the Address Format String
     @param tagName Name of the tag
     @param parentTagName Name of the parent tag
  */          
    public void validateOptionalSingletonTag(XMLDocument xmlDoc, String tagName, String parentTagName) throws ProfileValidatorException {
        NodeList tagNodeList = xmlDoc.getElementsByTagName(tagName);
        
        int tagNodes = tagNodeList.getLength();
        // Zero occurrences pass; the parent is checked only when exactly one occurrence exists.
        if (tagNodes > 1)
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <"+tagName+"> specifications. AFS must have at most one.");
        
        if (tagNodes == 1) {
            XMLNode firstTagNode = (XMLNode) tagNodeList.item(0);
            XMLNode parentNode = (XMLNode) firstTagNode.getParentNode();
            if (parentNode.getNodeName().compareTo(parentTagName) != 0)
                throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <"+tagName+"> must always be an immediate child of <"+parentTagName+">");
        }
    }       

  /**
     Auxilary method for validateAFS().
     Generic method to validate a tag such as:
     <pre>
     *Exactly one <tag> specification must exist.
     *The <tag> tag must always be an immediate child of the <parent> tag.
     </pre>
     @param xmlDoc XML DOM representing the Address Format String
     @param tagName Name of the tag
     @param parentTagName Name of the parent tag
  */          
    public void validateSingletonTag(XMLDocument xmlDoc, String tagName, String parentTagName) throws ProfileValidatorException {
       
        NodeList tagNodeList = xmlDoc.getElementsByTagName(tagName);
        // Both a missing tag and a repeated tag fail here.
        if (tagNodeList.getLength() != 1)
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Exactly one <"+tagName+"> specification must exist.");
        
        XMLNode firstTagNode = (XMLNode) tagNodeList.item(0);
        XMLNode parentNode = (XMLNode) firstTagNode.getParentNode();
        if (parentNode.getNodeName().compareTo(parentTagName) != 0)
            throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <"+tagName+"> must always be an immediate child of <"+parentTagName+">");
        
    }               

  /**
     Auxilary method for validateAFS().
     Validate <special_format> tag.
     @param xmlDoc XML DOM representing the Address Format String     
  */            
    public void validateSpecialFormatTags(XMLDocument xmlDoc) throws ProfileValidatorException {
        NodeList specialFormattagNodeList = xmlDoc.getElementsByTagName("special_format");
       
        int specialFormatNodes = specialFormattagNodeList.getLength();
        XMLNode specialFormatNode = null;
        XMLNode parentNode = null;
        for (int i=0; i < specialFormatNodes; i++) {
            // A <special_format> directly under <address_format>, <address_line> or
            // <street_address> is rejected; any other parent is accepted.
            specialFormatNode = (XMLNode) specialFormattagNodeList.item(i);
            parentNode = (XMLNode) specialFormatNode.getParentNode();
            String parentName = parentNode.getNodeName();
            if (parentName.compareTo("address_format") == 0 ||
                parentName.compareTo("address_line") == 0 ||
                parentName.compareTo("street_address") == 0)
                throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: misplaced <special_format> block.");
        }
    }

  /**
     Auxilary method for validateAFS().
     Validate keywords in Address Format String.
     Keywords are $[PB], $[ST], $[SU].
     Validation means that Profile corresponding to AFS must have keyword entries
     or tables for keywords in AFS, such as
     <pre>
     *If $[PB] is referenced in the format string, there must be a po_box_keyword
      list. 
     </pre>     
     @param formatString Address format string
     @throws ProfileValidatorException When formatString contains a reference to a keyword
     which is not available in profile.
  */              
    public void validateFormatKeywords(String formatString) throws ProfileValidatorException {
        
        // The string is split at each '$', and each piece is cut at its first ']'. A piece that
        // then starts with '[' names a keyword. Example: "<x>$[PB] $[su]</x>" yields "[PB" and
        // "[su", that is, keywords PB and SU. Text before the first '$' is tested the same way.
        // Keywords other than PB, SU and ST pass unchecked.
        StringTokenizer lineTokens = new StringTokenizer(formatString, "$");
        String token = null;
        String tok1 = null;
        while (lineTokens.hasMoreTokens()) {
            token = lineTokens.nextToken();
            tok1 = new StringTokenizer(token, "]").nextToken();
            if (tok1.charAt(0) == '[') {
                String keyword = tok1.substring(1, tok1.length());
                if (keyword.toUpperCase().compareTo("PB") == 0) {
                    if (!foundPOBoxKeywordTable)
                        throw new ProfileValidatorException("No PO_BOX_KEYWORD table found in profile to match $[PB] in AFS.");                    
                } else if (keyword.toUpperCase().compareTo("SU") == 0) {
                    if (!foundSecondUnitKeywordTable)
                        throw new ProfileValidatorException("No SECOND_UNIT_KEYWORD table found in profile to match $[SU] in AFS.");
                } else if (keyword.toUpperCase().compareTo("ST") == 0)  {
                        /*
                         * Type [st] only triggers STREET_TYPE_KEYWORD table. 
                         */
                    if (!foundStreetTypeKeywordTable)
                        throw new ProfileValidatorException("No STREET_TYPE_KEYWORD table found in profile to match $[ST].");
                } 
            } 
        }
    }
    
  /**
     Auxilary method for validateAFS().
     @param str String
     @throws IOException on streaming errors
     @throws SAXException on XML parse errors
  */    
    private static XMLDocument parseString(String str) 
        throws IOException, SAXException {
        // Every failure here reaches validateAFS as a SAXException, including the DOCTYPE
        // rejection. validateAFS reports it as an invalid XML construct.
        DOMParser parser = null;
        
        // document type declarations (and with them external entities) are not accepted
        if (str.toLowerCase().indexOf("<!doctype") >= 0)
            throw new SAXException("DOCTYPE is not allowed in Address Format String.");
        
        parser = new DOMParser();
        ByteArrayInputStream byteInput = 
        new ByteArrayInputStream(str.getBytes("UTF-8"));
        parser.setValidationMode(0);
        try {
            parser.parse(byteInput);
        } catch (SAXParseException se) {
            // The message goes to standard output, and the parse exception is rethrown unchanged.
            System.out.println("XML parse error in Address Format String.");
            throw(se);
        }
        XMLDocument doc = parser.getDocument();
        return doc;
    }
    
  /**
     Reads all the profile information from the profile file specified
     by the BufferedReader.
     @param reader BufferedReader on profile file
     @throws GeocoderException thrown with description set to
     "Error in reading data from profile!" after the original error
     has been logged, or when the profile fails validation.
  */        
    void readDataFromProfile(BufferedReader reader) 
        throws GeocoderException {
        try {
            String line=reader.readLine();
            while (line != null) {
                // Comment lines starting with '#' after trimming, and blank lines, are skipped
                // only between sections. Inside a block, a '#' line is parsed like data.
                if (line.trim().startsWith("#") || line.trim().length() == 0) {
                    line=reader.readLine();
                    continue;
                }
                // Section headers are matched by prefix after trimming and uppercasing, so
                // "country_name {" works. Any other header goes to readTable.
                if (line.trim().toUpperCase().startsWith("COUNTRY_NAME"))
                    readCountryName(reader, line);
                else if (line.trim().toUpperCase().startsWith("ADDRESS_FORMAT_STRING"))
                    readAddressFormatString(reader, line);
                else
                    readTable(reader, line);
                line=reader.readLine();
            }
        } catch (Exception e) {
            log.error(e);
            GeocoderException ge = new GeocoderException();
            ge.description = "Error in reading data from profile!";
            throw ge;
        }
        validateProfile();
    }
  /**
     Validates the profile. Only simple validations such as presence
     of country_name are done.
     @exception GeocoderException An exception is thrown when profile
     fails the minimum validation checks.
  */
    void validateProfile() throws GeocoderException {
        if (countryTable == null) {
            GeocoderException e = new GeocoderException();
            e.description = "Empty country_name table!";
            throw e;
        }
           
        // At least three entries are required. getCountryCode2 and getCountryCode3 read entries 0
        // and 1.
        if (countryTable.length < 3) {
            GeocoderException e = new GeocoderException();
            e.description = "Invalid country_name table!";
            throw e;
        }
    }
  /**
     Reads the country name from the profile specified by a buffered reader.
     @param reader BufferedReader on profile file
     @param firstLine First line in the section to be read
     @throws IOException on any stream reading errors
  */    
    void readCountryName(BufferedReader reader, String firstLine) 
        throws IOException {
        String line = firstLine;
        // The opening '{' may sit on the header line itself. That line then counts as the block
        // start, and data begins on the next line.
        while (line != null && line.indexOf("{") < 0)
            line = reader.readLine();
        
        if (line == null) 
            return;
        
        line=reader.readLine();
        // Only the first non-blank line of the block is kept; later lines are read and ignored.
        // The line containing '}' ends the block, and its content is dropped.
        while (line != null && line.indexOf("}") < 0) {
            if (countryTable == null)
                countryTable = readStringArray(line);
            line=reader.readLine();
        }
        // The entry is registered with CountryNameTable before validateProfile checks it.
        CountryNameTable.addCountryEntry(countryTable);
    }
  /**
     Reads the address format string from the profile specified by a
     buffered reader.
     @param reader BufferedReader on profile file
     @param firstLine First line in the section to be read
     @throws IOException on any stream reading errors
  */        
    void readAddressFormatString(BufferedReader reader, String firstLine) 
        throws IOException {
        String str = firstLine;
        
        while (str != null && str.indexOf("{") < 0) {
            str = reader.readLine();
        }
        
        if (str == null)
                return;
        
        str=reader.readLine();
        formatString = "";
        // Lines are trimmed and joined with no separator, so words on adjacent lines run together.
        // A line containing '}' ends the string and is dropped. Unlike the database path, the
        // format string is not validated here.
        while (str != null && str.indexOf("}") < 0) {
            formatString = formatString + str.trim();
            str=reader.readLine();
        }
    }
  /**
     Reads an address profile table from the profile specified by a
     buffered reader. If the table is the in-line street-type keyword
     table, its rows are sorted by keyword length.
     @param reader BufferedReader on profile file
     @param firstLine First line in the section to be read
     @throws IOException on any stream reading errors
  */                
    void readTable(BufferedReader reader, String firstLine) 
        throws IOException {
        int tableNo = -1;
        String line = firstLine;
        
        if (line == null)
            return;
        
        // Matching uses the trimmed, uppercased copy, and the '{' search below starts from that
        // copy.
        line = line.trim().toUpperCase();
        if (line.startsWith("IN_LINE_STREET_TYPE_KEYWORD")) {
            tableNo = IN_LINE_STREET_TYPE_KEYWORD;
        } else if (line.startsWith("STREET_TYPE_KEYWORD")) {
            tableNo = STREET_TYPE_KEYWORD;
        } else if (line.startsWith("SECOND_UNIT_KEYWORD")) {
            tableNo = SECOND_UNIT_KEYWORD;    
        } else if (line.startsWith("STREET_PREFIX_KEYWORD")) {
            tableNo = STREET_PREFIX_KEYWORD;    
        } else if (line.startsWith("STREET_SUFFIX_KEYWORD")) {
            tableNo = STREET_SUFFIX_KEYWORD;    
        } else if (line.startsWith("REGION_LIST")) {
            tableNo = REGION_LIST;    
        } else if (line.startsWith("CITY_LIST")) {
            tableNo = CITY_LIST;    
        } else if (line.startsWith("LOCALITY_KEYWORD_DICTIONARY")) {
            tableNo = LOCALITY_KEYWORD_DICTIONARY;    
        } else if (line.startsWith("STREET_KEYWORD_DICTIONARY")) {
            tableNo = STREET_KEYWORD_DICTIONARY;    
        } else if (line.startsWith("COMMON_KEYWORD_DICTIONARY")) {
            tableNo = COMMON_KEYWORD_DICTIONARY;    
        } else if (line.startsWith("PO_BOX_KEYWORD")) {
            tableNo = PO_BOX_KEYWORD;    
        } else if (line.startsWith("PLACE_NAME_KEYWORD")) {
            tableNo = PLACE_NAME_KEYWORD;    
        } else
            return;
            
        while (line != null && line.indexOf("{") < 0)
            line = reader.readLine();
        
        if (line == null)
            return;

        String dataLine = reader.readLine();
        Vector table = new Vector();
        String[] values = null;
        int recordNumber = 0;
        
        // A data line containing '}' ends the table and is not stored, so '}' cannot appear in any
        // value. Blank lines are skipped.
        while (dataLine != null && dataLine.indexOf("}") < 0) {
            
            String trimmedLine =  dataLine.trim();
            
            if (trimmedLine.length() > 0) {
                values = readStringArray(trimmedLine);

                if (values != null) {
                    table.add(recordNumber++, values);
                }
            }
            dataLine=reader.readLine();
        }
        
        // An empty block leaves any previously loaded table for that section in place.
        if (table.size() > 0) {
            
            String[][] tableArray = new String[table.size()][];
            for (int i=0; i < table.size(); i++)
                tableArray[i] = (String[]) table.get(i);
            
            // Only the in-line street type table is reordered; all other tables keep file order.
            if (tableNo == IN_LINE_STREET_TYPE_KEYWORD) {

                sortTableByKeywordLength(tableArray);
                inLineStreetTypeTable = tableArray;
            } else if (tableNo == STREET_TYPE_KEYWORD) { 

                streetTypeTable = tableArray;

            } else if (tableNo == SECOND_UNIT_KEYWORD) { 

                secondUnitTable = tableArray;

            } else if (tableNo == STREET_PREFIX_KEYWORD) { 

                streetPrefixTable = tableArray;

            } else if (tableNo == STREET_SUFFIX_KEYWORD) { 

                streetSuffixTable = tableArray;

            } else if (tableNo == REGION_LIST) { 

                regionTable = tableArray;

            } else if (tableNo == CITY_LIST) { 

                cityTable = tableArray;

            } else if (tableNo == LOCALITY_KEYWORD_DICTIONARY) { 

                localityDictionaryTable = tableArray;

            } else if (tableNo == STREET_KEYWORD_DICTIONARY) { 

                streetDictionaryTable = tableArray;

            } else if (tableNo == COMMON_KEYWORD_DICTIONARY) { 

                commonDictionaryTable = tableArray;

            } else if (tableNo == PO_BOX_KEYWORD) { 

                poBoxTable = tableArray;

            } else if (tableNo == PLACE_NAME_KEYWORD) { 

                placeNameTable = tableArray;

            }
        }
    }

  /**
     Sorts the rows of a 2-D array by the length of their longest string,
     longest first.
     @param table Array of strings to be sorted
  */    
    void sortTableByKeywordLength(String table[][]) {
        if (table == null || table.length == 0)
            return;
       
        boolean changeFlag = true;
        int[] keywordLength = new int[table.length];
        
        for (int i=0; i < table.length; i++) {
            if (table[i] == null)
                keywordLength[i] = 0;
            
            // A row's length is the length of its longest non-null string, counting position,
            // separateness and output. Example: rows whose longest entries have 3, 7 and 5
            // characters end in the order 7, 5, 3.
            int maxLength = 0;
            for (int j=0; j < table[i].length; j++) {
                if (table[i][j] != null && table[i][j].length() > maxLength)
                    maxLength = table[i][j].length(); 
            }
            keywordLength[i] = maxLength;
        }
        /*
         * Bubble sort - highest length first
         */
        while (changeFlag) {
            changeFlag = false;
            for (int i=1; i < table.length; i++) {
                // The strict comparison keeps rows of equal length in their original order. The
                // outer loop ends after a pass with no swap.
                if (keywordLength[i-1] < keywordLength[i]) {
                    changeFlag = true;
                    int temp = keywordLength[i-1];
                    keywordLength[i-1] = keywordLength[i];
                    keywordLength[i] = temp;
                    String[] strTemp = table[i-1];
                    table[i-1] = table[i];
                    table[i] = strTemp;
                }
            }
        }
    }

  /**
     Reads an array of strings. String elements in
     the array are separated by a comma (','); runs of whitespace inside
     an element are collapsed to a single character and each element is trimmed.
     @param row String containing the string array
     @return Returns the array of string objects, or null if there is none
  */      
    String[] readStringArray(String row) {
        if (row == null || row.trim().length() == 0)
            return null;
        
        Vector stringArray = new Vector();
        StringBuffer str = new StringBuffer();
        int arrayIndex = 0;
        int startIndex = 0;
        
        while (startIndex < row.length()) {
            str.delete(0, str.length());
            // Whitespace before an element is skipped, including whitespace right after a comma.
            if (Character.isWhitespace(row.charAt(startIndex))) {
                startIndex++;
                continue;
            }
            
            int index = startIndex;
            while (index < row.length()) {
                if (row.charAt(index) == ',') {
                    startIndex = index + 1;
                    break;
                } else if (Character.isWhitespace(row.charAt(index))) {
                    // A whitespace character is kept only when the character before it is not
                    // whitespace, so a run keeps its first character. index is past a
                    // non-whitespace startIndex here, so index-1 stays in range.
                    if (Character.isWhitespace(row.charAt(index-1)))
                        index++;
                    else
                        str.append(row.charAt(index++));
                } else {
                    str.append(row.charAt(index++));
                }
            }
            if (index == row.length())
                startIndex = row.length();
            
            String value = new String(str);
            // Empty elements are dropped except in first position: ",x" gives ["", "x"], while
            // "a,,b" gives ["a", "b"]. Example: " Ave ,  Avenue   Rd,,St" gives ["Ave", "Avenue
            // Rd", "St"].
            if (str.length() > 0 || arrayIndex == 0) 
                stringArray.add(arrayIndex++, value.trim());               
        }
        
        if (stringArray.size() == 0) 
            return null;
        
        String[] strings = new String[stringArray.size()];
        for (int i=0; i < stringArray.size(); i++)
            strings[i] = (String) stringArray.get(i);

        return strings;
    }

  /**
     Returns the country name table of the country to which the profile
     corresponds.
     @return String array with the country codes and names
  */      
    public String[] getCountryTable() {
        // Returns the internal array itself, as every table getter below does, so a caller's
        // changes affect this profile.
        return countryTable;
    }

  /**
     Returns ISO two-letter country code of the country to which the profile
     corresponds.
     @return String representing the profile countries's ISO country code
  */      
    public String getCountryCode2() {
        // Throws NullPointerException when no country table has been loaded.
        return countryTable[0];
    }

  /**
     Returns ISO three-letter country code of the country to which the profile
     corresponds.
     @return String representing the profile countries' ISO country code
  */      
    public String getCountryCode3() {
        return countryTable[1];
    }

  /**
     Returns the Address Format String (AFS) as a string. AFS represents the
     format in which the address should be parsed/formatted. 
     @return String representing profile country address format 
  */      
    public String getFormatString() {
        return formatString;
    }

  /**
     Returns the region keyword table. Region provides province, state, or
     equivalent information in an address.

     @return 2-D String array representing the region keyword table
  */      
    public String[][] getRegionTable() {
        return regionTable;
    }

  /**
     Returns the city keyword table. City provides city or equivalent
     information in an address.

     @return 2-D String array representing the city keyword table
  */      
    public String[][] getCityTable() {
        return cityTable;
    }

  /**
     Returns the street_type table. Street_type provides street type or
     equivalent information in an address.

     @return 2-D String array representing the street type keyword table
  */      
    public String[][] getStreetTypeTable() {
        return streetTypeTable;
    }

  /**
     Returns the in_Line street type keyword table.

     @return 2-D String array representing the in_Line street type keyword table
  */      
    public String[][] getInLineStreetTypeTable() {
        return inLineStreetTypeTable;
    }

  /**
     Returns the street prefix table. Street prefix provides prefix of an
     address.

     @return 2-D String array representing the street prefix keyword table
  */      
    public String[][] getStreetPrefixTable() {
        return streetPrefixTable;
    }

  /**
     Returns the street suffix table. Street suffix provides suffix of an
     address.

     @return 2-D String array representing the street suffix keyword table
  */      
    public String[][] getStreetSuffixTable() {
        return streetSuffixTable;
    }

  /**
     Returns the second unit specifier table.

     @return 2-D String array representing the second unit specifier keyword table
  */      
    public String[][] getSecondUnitTable() {
        return secondUnitTable;
    }

  /**
     Returns the locality keyword dictionary.

     @return 2-D String array representing the locality dictionary table
  */      
    public String[][] getLocalityDictionaryTable() {
        return localityDictionaryTable;
    }

  /**
     Returns the street dictionary table.

     @return 2-D String array representing the street dictionary table
  */      
    public String[][] getStreetDictionaryTable() {
        return streetDictionaryTable;
    }

  /**
     Returns the common keyword dictionary table.

     @return 2-D String array representing the common dictionary table
  */      
    public String[][] getCommonDictionaryTable() {
        return commonDictionaryTable;
    }

  /**
     Returns the keywords for PO_BOX, RFD, etc.

     @return 2-D String array representing the poBox table
  */      
    public String[][] getPoBoxTable() {
        return poBoxTable;
    }    



  /**
     Returns the place name keyword table.

     @return 2-D String array representing the place name  table
  */      
    public String[][] getPlaceNameTable() {
        return placeNameTable;
    }
    
    private String getKeywordArrayStr(String[] keywords, int startIndex) {
        // Returns the NULL keyword when no element remains from startIndex on. Example:
        // ["L","S","AVE","AVENUE","AV"] from index 3 gives SDO_KEYWORDARRAY('AVENUE','AV').
        if (keywords == null || keywords.length == 0 || startIndex >= keywords.length)
            return "NULL";
        StringBuffer kwString = new StringBuffer("SDO_KEYWORDARRAY(");
        for (int i=startIndex; i < keywords.length; i++) {
            if (i > startIndex)
                kwString.append(",");
            kwString.append(toSqlVarchar(keywords[i]));
        }
        kwString.append(")");
        return kwString.toString();
    }
    
    private String toSqlVarchar(String str) {
        if (str == null)
            return "NULL";
        
        // Empty and whitespace-only strings become the one-space literal ' ', not NULL. Only null
        // becomes the NULL keyword.
        if (str.trim().length() == 0)
            return "' '";

        StringBuffer sql = new StringBuffer((int)(str.length() * 1.2));
        // Delimiters are returned as tokens, so the text is cut at each '&' and each quote, and
        // the pieces become separate literals joined with ||. Example: O'Hare becomes
        // 'O'||''''||'Hare', where '''' is a literal holding one quote.
        StringTokenizer st = new StringTokenizer(str, "&'", true);
        String token = null;
        int tokenCount = 0;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (tokenCount > 0)
                sql.append("||");
            if (token.equals("'"))
                sql.append("''''");
            else {
                // A piece longer than 2000 characters is split into literals of at most 2000
                // characters joined by "||" and a newline. Example: 4500 characters give literals
                // of 2000, 2000 and 500.
                if (token.length() > 2000) {
                    for (int offset=0; offset < token.length(); offset += 2000) {
                        sql.append("'"+token.substring(offset, Math.min(offset + 2000, token.length()))+"'");
                        if (offset + 2000 < token.length())
                            sql.append("||\n");
                    }
                } else
                    sql.append("'"+token+"'");
            }
            tokenCount++;
        }
        return sql.toString();
    }


    /**
     * Prints to standard output one insert per row of each loaded section, then one insert for the
     * format string. Values follow the column order: country code, section label, position,
     * separateness, output keyword, keyword array.
     */
    public void convert2SqlStatements() {
        
        // getCountryCode2 reads entry 0, so a null or empty country table has to be ruled out
        // first.
        if (countryTable == null || countryTable.length == 0 || this.getCountryCode2() == null)
            return;
        
        // The whole country table becomes the keyword array. In-line and street type rows read
        // entries 0, 1 and 2 as position, separateness and output, with keywords from entry 3,
        // matching the layout updateTableDB builds. Second unit rows take entry 1 as output, and
        // other sections take entry 0. Those keyword arrays start at the output entry, so the
        // output also appears as the first keyword.
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+"','COUNTRY_NAME', NULL, NULL, NULL, "+this.getKeywordArrayStr(countryTable, 0)+");");

        //in_line street type table if any
        for (int i=0; inLineStreetTypeTable != null && i < inLineStreetTypeTable.length; i++)
            System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','IN_LINE_STREET_TYPE_KEYWORD','"+
                          inLineStreetTypeTable[i][0]+"','"+
                          inLineStreetTypeTable[i][1]+"',"+
                          toSqlVarchar(inLineStreetTypeTable[i][2])+","+
                          this.getKeywordArrayStr(inLineStreetTypeTable[i], 3)+
                          ");");
          
        //street type table if any
        for (int i=0; streetTypeTable != null && i < streetTypeTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','STREET_TYPE_KEYWORD','"+
                          streetTypeTable[i][0]+"','"+
                          streetTypeTable[i][1]+"',"+
                          toSqlVarchar(streetTypeTable[i][2])+","+
                          this.getKeywordArrayStr(streetTypeTable[i], 3)+
                          ");");
        
        //second unit table if any
        for (int i=0; secondUnitTable != null && i < secondUnitTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','SECOND_UNIT_KEYWORD','"+
                          secondUnitTable[i][0]+"', NULL, "+
                          toSqlVarchar(secondUnitTable[i][1])+","+
                          this.getKeywordArrayStr(secondUnitTable[i], 1)+
                          ");");

        //street prefix table if any
        for (int i=0; streetPrefixTable != null && i < streetPrefixTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','STREET_PREFIX_KEYWORD',NULL,NULL,"+
                          toSqlVarchar(streetPrefixTable[i][0])+","+
                          this.getKeywordArrayStr(streetPrefixTable[i], 0)+
                          ");");

        //street suffix table if any
        for (int i=0; streetSuffixTable != null && i < streetSuffixTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','STREET_SUFFIX_KEYWORD',NULL,NULL,"+
                          toSqlVarchar(streetSuffixTable[i][0])+","+
                          this.getKeywordArrayStr(streetSuffixTable[i], 0)+
                          ");");

        //region table if any
        for (int i=0; regionTable != null && i < regionTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','REGION_LIST',NULL,NULL,"+
                          toSqlVarchar(regionTable[i][0])+","+
                          this.getKeywordArrayStr(regionTable[i], 0)+
                          ");");
        
        //city table if any
        for (int i=0; cityTable != null && i < cityTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','CITY_LIST',NULL,NULL,"+
                          toSqlVarchar(cityTable[i][0])+","+
                          this.getKeywordArrayStr(cityTable[i], 0)+
                          ");");
        
        //locality dictionary table if any
        for (int i=0; localityDictionaryTable != null && i < localityDictionaryTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','LOCALITY_KEYWORD_DICTIONARY',NULL,NULL,"+
                          toSqlVarchar(localityDictionaryTable[i][0])+","+
                          this.getKeywordArrayStr(localityDictionaryTable[i], 0)+
                          ");");
        
        
        //street dictionary table if any
        for (int i=0; streetDictionaryTable != null && i < streetDictionaryTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','STREET_KEYWORD_DICTIONARY',NULL,NULL,"+
                          toSqlVarchar(streetDictionaryTable[i][0])+","+
                          this.getKeywordArrayStr(streetDictionaryTable[i], 0)+
                          ");");
                
        //po box table if any
        for (int i=0; poBoxTable != null && i < poBoxTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','PO_BOX_KEYWORD',NULL,NULL,"+
                          toSqlVarchar(poBoxTable[i][0])+","+
                          this.getKeywordArrayStr(poBoxTable[i], 0)+
                          ");");
        
        //place name table if any
        for (int i=0; placeNameTable != null && i < placeNameTable.length; i++)
        System.out.println("insert into gc_parser_profiles values ('"+this.getCountryCode2()+
                          "','PLACE_NAME_KEYWORD',NULL,NULL,"+
                          toSqlVarchar(placeNameTable[i][0])+","+
                          this.getKeywordArrayStr(placeNameTable[i], 0)+
                          ");");
        
        // The format string is written as literals from toSqlVarchar, and its line breaks stay
        // inside those literals.
        System.out.println("insert into gc_parser_profileAFS values ('"+this.getCountryCode2()+"',"+
                          toSqlVarchar(this.getFormatString())+
                          ");");
        
    }
    
    
}
