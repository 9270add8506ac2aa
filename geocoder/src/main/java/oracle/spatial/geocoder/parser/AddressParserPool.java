package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XSLException;

/**
 * This class maintains a pool of the all the address parsers. It provides 
 * methods to access various parsers based on either the 2-character country code 
 * or a string constructed by concatinating the 2-character country code and the variant.
 */
public class AddressParserPool implements Serializable
{
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.AddressParserPool");
    /**
     * Keys are either a 2-character code or code + ":" + upper-cased variant, such as "CA:FR".
     * Parsers loaded from files are keyed by each entry of their profile's country table exactly
     * as given.
     */
    Hashtable parserPool = new Hashtable(50) ; // key is the 2-character iso country code,
                                                // value is AddressParser class object
    ArrayList parserList = new ArrayList(50);
    ArrayList dirList = new ArrayList(5);

    /**
     * Removes all parers from this pool
     */
    public void clear()
    {
        parserPool.clear();
        parserList.clear();
        dirList.clear();
    }

    /**
     * parse unformatted address and populate a GeocoderAddress
     *
     * @param addr input -  GeocoderAddress containing unformatted address lines 
     *                and country;  output - GeocoderAddress with formatted 
     *                address, this includes freeForm, formatted address 
     *                components and address tokens.
     * @return GeocoderAddress populated fields.
     */
    public GeocoderAddress parse(GeocoderAddress addr)
    {
        // if country is not set, set it to default, US
        if (addr.country == null)
            addr.country = "US";

        // This looks up by country only, so a parser registered under a variant key is never
        // chosen here.
        AddressParser p = getParser( addr.country );
        if( p == null ) 
            return null;
        // Any exception from the parser turns into a null result, and addr may already be partly
        // filled.
        try
        {
            p.parse(addr);
            return addr;
        }catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * parse unformatted address and populate a GeocoderAddress
     * @param inAddress input address
     * @param country 
     * @return GeocoderAddress populated fields.
     */
    public GeocoderAddress parse(String[] inAddress, String country )
    {
        if( inAddress == null ) return null;
        GeocoderAddress addr = new GeocoderAddress();
        addr.unformattedAddressLines = inAddress;
        addr.country = country;
        return parse(addr);
    }

    /**
     * look for parser profiles in predefined directories.
     */
    public void loadProfilesFromFiles()
    {
        String profileDir;
        profileDir = AddressParserConfig.getProfilePath();
        createParserFromProfile(profileDir);
    }// loadProfilesFromFiles
    
    /**
     * get a parser from parser database which corresponding to a given country
     * @param con connection to geocoder database from which parser information is to be fetched
     * @param country 
     */
    public AddressParser addParserFromDB( Connection con, String country, String variant )
        throws GeocoderException, XSLException,
        IOException, SQLException
    {
        AddressParser p = null;
        try
        {
            // Any failure building the profile or parser is caught here, so this returns null and
            // the pool is left unchanged.
            AddressFormatProfile profile = new AddressFormatProfile(country, con, variant);
            p = new GenericAddressParser(profile);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        // A null variant replaces the country-only entry; otherwise the entry is stored under the
        // upper-cased variant key.
        addParser(country, variant, p);
        return p;
    }

    /**
     * load parsers from profile in the given directory.
     */
    private void createParserFromProfile(String dir)
    {
        GenericAddressParser p;
        String files[];
        File fdir = null;

        fdir = new File(dir);
        // list() returns null when dir is not a readable directory, and then nothing is loaded.
        files =  fdir.list();
        if(files == null) return;

        for (int ii = 0; ii < files.length; ii++)
        {
            if(files[ii].endsWith(".ppr"))
            {
                try
                {
                    // The path is a plain concatenation, so dir must end with a separator: "/p/" +
                    // "us.ppr" works, "/p" + "us.ppr" gives "/pus.ppr".
                    log.info("Create GenericAddressParser from profile "+dir + files[ii]);
                    AddressFormatProfile profile = new AddressFormatProfile( dir + files[ii] );
                    p = new GenericAddressParser(profile);
                    String[] countries = profile.getCountryTable();
                    // One parser instance serves every country in its table. A later file naming
                    // the same country replaces the map entry, but both parsers stay in
                    // parserList. File.list gives no order, so which file wins is not fixed.
                    for(int jj = 0; jj < countries.length; jj++ )
                        parserPool.put(countries[jj], p );
                    parserList.add(p);

                }
                catch(Exception e)
                {
                    // A bad profile is logged and skipped so that the remaining files still load.
                    log.error("Failed to create GenericParser!");
                    log.error(e);
                }
            }
        }
    }// createParserFromProfile

    /**
     * get a parser which corresponding to a given country
     * @return instance of AddressParser class
     */
    public AddressParser getParser( String country)
    {
        if (country == null) { return null; }

        // An unrecognized country returns null rather than any default parser.
        String countryCode = CountryNameTable.getCountryCode2(country);
        if (countryCode == null) { return null; }
        return (AddressParser)parserPool.get( countryCode );
    }//getAddressParser    

    /**
     * Add a parser to the parser pool with corresponding coutnry code.
     * If the country is already there, replace it with the added.
     *
     * @param country the country for which the parser is added
     * @param parser the address parser
     */
    public void addParser(String country, AddressParser parser  )
    {
        if (country == null || parser == null)  { return; }
        String countryName = CountryNameTable.getCountryCode2(country);
        if(countryName == null) return;
        parserPool.put(countryName, parser);
    }

    /**
     * get a parser which corresponding to a given country and variant 
     * @param country country 
     * @param variant variant
     * @return instance of AddressParser class
     */
    public AddressParser getParser( String country, String variant)
    {
        if (country == null) { return null; }

        String countryCode = CountryNameTable.getCountryCode2(country);
        if (countryCode == null) { return null; }
        // A null variant means the country-only entry.
        if(variant == null)
                return (AddressParser)parserPool.get( countryCode );
        // The variant is upper-cased as in addParser, so "fr" and "FR" find the same entry.
        AddressParser parser = (AddressParser)parserPool.get( 
            countryCode + ":" +  variant.toUpperCase() );
        // An unregistered variant falls back to the country-only parser.
        if( parser == null )
               return (AddressParser)parserPool.get( countryCode );
        return parser;
    }//getAddressParser    

    /**
     * Add a parser to the parser pool with corresponding coutnry code and
     * variant. If the country is already there, replace it with the added.
     *
     * @param country the country for which the parser is added
     * @param variant 
     * @param parser the address parser
     */
    public void addParser(String country, String variant, AddressParser parser  )
    {
        if (country == null || parser == null)  { return; }
        String countryName = CountryNameTable.getCountryCode2(country);
        if(countryName == null) return;
        if(variant == null)
            parserPool.put(countryName, parser);
        else
            parserPool.put(countryName+":"+variant.toUpperCase(), parser);
    }

    /**
     * This returns true when the list is empty and stops at the first parser that fails.
     */
    public boolean seedTest()
    {
        AddressParser parser = null;
        for( int ii = 0; ii < parserList.size(); ii++ )
        {
            parser = (AddressParser)parserList.get(ii);
            if( !parser.seedTest() ) return false;
        }
        return true;
    }
}
