package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.util.Logger;

/**
 * The CountryProfileList class maintains a list of the country
 * profiles. 
 *
 */
public class CountryProfileList
{
    private static Logger log = Logger.getLogger( "oracle.lbs.geocoder.server.CountryProfileList" );
    /**
     * Keyed by 2-character code. Loading the same country again replaces its entry here but
     * appends another code to countryList.
     */
    private Hashtable countryProfileHash=null;
    private ArrayList countryList=null;
    private String countryCode=null;
    /**
     * Creates a CountryProfileList
     *
     * @param config configuration information
     */

    public CountryProfileList(GeocoderConfig config)
    {
        countryProfileHash = new Hashtable(30);
        countryList = new ArrayList();
        loadCountryProfiles( config );
    }

    /**
     * Creates a CountryProfileList
     *
     * @param config configuration information
     * @param gcUser Username of the schema hosting the reference data.
     */

    public CountryProfileList(GeocoderConfig config, String gcUser)
    {
        countryProfileHash = new Hashtable(30);
        countryList = new ArrayList();
        loadCountryProfiles( config, gcUser );
    }

    /**
     * Creates a CountryProfileList
     *
     * @param config configuration information
     * @param gcUser Username of the schema hosting the reference data.
     * @param country Name of the country 
     */
    public CountryProfileList(GeocoderConfig config, String gcUser, String country )
    {
        countryProfileHash = new Hashtable(30);
        countryList = new ArrayList();
        loadCountryProfiles( config, gcUser, country );
    }

    /**
     * Load country profiles from geocoder schema, if no error, store them to 
     * countryProfileHash map. This call loads all profiles into memory.
     *
     * @param config configuration information
     */
    public void loadCountryProfiles( GeocoderConfig config )
    {
        loadCountryProfiles(config, null, null );
    }

    /**
     * Load country profiles from geocoder schema, if no error, store them to
     * countryProfileHash map. This call loads all profiles into memory.
     *
     * @param config configuration information
     * @param gcUser Schema name of geocoder.
     */
    public void loadCountryProfiles(GeocoderConfig config, String gcUser )
    {
        loadCountryProfiles(config, gcUser, null );
    }

    /**
     * Load country profiles from geocoder schema, if no error, store them to
     * countryProfileHash map. Loads only the profile of the given country,
     * or all profiles if no country is given.
     *
     * @param config configuration information
     * @param gcUser Schema name of geocoder.
     * @param country Country name
     */
    public void loadCountryProfiles(GeocoderConfig config, String gcUser, String country )
    {
        Statement stmt = null;
        PreparedStatement pstmt=null;
        ResultSet rs = null;
        Connection con = null;
        CountryProfile cp;
        String sqlCommon = "select COUNTRY_NAME, COUNTRY_CODE_2, COUNTRY_CODE_3, " +
            "LANG_CODE_1, LANG_CODE_2, LANG_CODE_3, LANG_CODE_4, NUMBER_ADMIN_LEVELS, " +
            "SETTLEMENT_LEVEL, MUNICIPALITY_LEVEL, REGION_LEVEL, POSTCODE_IN_SETTLEMENT, "+
            "SETTLEMENT_AS_CITY, CACHED_ADMIN_AREA_LEVEL, GC_TABLE_SUFFIX, "+
            "SETTLEMENT_IS_OPTIONAL, MUNICIPALITY_IS_OPTIONAL, REGION_IS_OPTIONAL, "+
            "SEPARATE_PREFIX, SEPARATE_SUFFIX, SEPARATE_STYPE ";

        // A null or blank gcUser reads the table from the connection's own schema; "GEO" gives
        // "GEO.gc_country_profile".
        String sqlFrom = "FROM "+ ((gcUser==null || gcUser.trim().length()==0)?"":gcUser+"." )+ "gc_country_profile";
        String sqlWhere = "";
        boolean bVersion = false;
        int cachedAdminAreaLevel = 0;
        
        boolean bTimeZone = false;
        if(country != null )
        {
            // The column holds 2-character codes, so the name or code given is normalized before
            // it is bound.
            country = CountryNameTable.getCountryCode2(country);
            sqlWhere = " WHERE COUNTRY_CODE_2 = ?";
        }

        try  
        {
            con = config.getConnection();
            stmt = con.createStatement();
            // check if timezone is allowed: the table is looked for in the schema given by gcUser,
            // or in the connection user's schema when none is given
            if (gcUser == null || gcUser.trim().length() == 0)
                rs = stmt.executeQuery("select count(1) from user_tables where table_name='GC_TIMEZONE'");
            else
            {
                pstmt = con.prepareStatement("select count(1) from all_tables where owner=? and table_name='GC_TIMEZONE'");
                pstmt.setString(1, gcUser.toUpperCase());
                rs = pstmt.executeQuery();
            }
            rs.next();
            if(rs.getInt(1) > 0 )
                bTimeZone = true;
            else
                bTimeZone = false;
            rs.close();
            rs = null;
            stmt.close();
            if (pstmt != null) pstmt.close();
            // older schemas have no version column
            try
            {
                // Any SQLException from this attempt, not only a missing version column, leads to
                // the retry without the column. bVersion records which query ran, so column 22 is
                // read only when it exists.
                pstmt = con.prepareStatement( sqlCommon + ", version " + sqlFrom + sqlWhere );
                if( country != null )
                    pstmt.setString(1, country );
                rs = pstmt.executeQuery();
                bVersion = true;
            }
            catch(SQLException ex)
            {
                if (pstmt != null) pstmt.close();
                pstmt = con.prepareStatement( sqlCommon + sqlFrom + sqlWhere );
                if( country != null )
                    pstmt.setString(1, country );
                rs = pstmt.executeQuery();
                bVersion = false;
            }
        
            while (rs.next())
            {
                // Column numbers follow the order in sqlCommon, so adding or reordering select
                // items means changing every index below.
                cp = new CountryProfile(rs.getString(1), rs.getString(2), rs.getString(3), config);
                cp.setLanguageCode(rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                cp.setAdminLevel(rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11));
                cp.setOptionalAdminLevel(rs.getString(16), rs.getString(17), rs.getString(18));
                cp.setPostalCodeInSettlement(rs.getString(12));
                cp.setSettlementAsCity(rs.getString(13));
                // The table suffix, connection info and schema name must be set before setSrid and
                // setUseSoundex, which read them.
                cp.setTableSuffix(rs.getString(15));
                cp.setSeperateFields(rs.getString(19), rs.getString(20), rs.getString(21));
                cp.setDBConnectionInfo(config.dbHost, config.dbSid, config.dbPort, config.dbMode, config.dbUser, config.dbPassword );
                cp.setGCUsername(gcUser);
                // Both helpers take their own connection from config while con is still held, so
                // config must be able to provide a second connection.
                setSrid(config, cp);
                setUseSoundex(config, cp);
          
                if(bVersion)
                    cp.setVersion(rs.getString(22));
                if(bTimeZone)
                    cp.setTimeZoneAllowed();

                // A level of 0 or less, including a NULL column read as 0, disables the admin area
                // cache for this country.
                cachedAdminAreaLevel = rs.getInt(14);

                // load cached admin area
                if( (config.cacheAdmin == true) && (cachedAdminAreaLevel > 0) )
                    cp.loadAdminArea2Cache( con,  cachedAdminAreaLevel );

                // load cached postal code
                if( config.cachePostalCode ==  true )
                    cp.loadPostalCode2Cache( con );

               countryProfileHash.put( cp.getCountryCode2(), cp );
                countryList.add(cp.getCountryCode2());

                log.info("Country profile for "+cp.getCountryCode2()+
                    " is loaded from database.");
            }

        }
        catch (SQLException sqe) 
        {
            sqe.printStackTrace();
            log.error(sqe);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            log.error(ex);
        }
        finally 
        {
            // Each resource is closed in its own try so that one failing close does not skip the
            // rest. The connection goes back through config.release instead of being closed.
            try { if (rs != null) rs.close(); }
            catch(Exception ex) { ex.printStackTrace();log.error(ex); }
            try { if (stmt != null) stmt.close(); } 
            catch (Exception ex) { ex.printStackTrace();   log.error(ex); }
            try { if (pstmt != null) pstmt.close(); }
            catch(Exception ex) { ex.printStackTrace();   log.error(ex); }
            try { if (con != null) config.release(con); } 
            catch (Exception ex) { ex.printStackTrace();   log.error(ex); }
        }
    }


    /**
     * Get the information for a particular country
     *
     * @param country 2-character, 3-character or full name of a country
     * @return CountryProfile for the country specified or null if not in list
     */
    public CountryProfile getCountryProfile(String country)
    {
        // A null or unrecognized country ends up as a null result.
        String countryCode2 = CountryNameTable.getCountryCode2(country);

        if(countryCode2 == null)
        {
            return null;
        }

        return (CountryProfile) countryProfileHash.get(countryCode2);
    }

    /**
     * The internal list itself is returned, so changes by callers affect this object.
     */
    public ArrayList getCountryList()
    {
        return countryList;
    }

    private void setUseSoundex( GeocoderConfig gc, CountryProfile cp )
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        String owner = null;
        // An empty schema name falls back to the connection user. owner stays null only if that is
        // null as well, and then the user_ views are queried.
        if( cp.getGCUsername().length() == 0 )
        {
            // default to connection user, upper-cased as the dictionary holds it
            owner = cp.getDBUser() == null ? null : cp.getDBUser().toUpperCase();
        }
        else
        {
            owner = cp.getGCUsername().toUpperCase();
            // A trailing dot, as used when qualifying table names, is removed: "geo." becomes
            // "GEO".
            if( owner.endsWith(".") )
                owner = owner.substring(0, owner.length()-1 );
        }
        
        // Index names use the upper-cased suffix: suffix "X" gives "IDXX_ROAD_SETBNSD".
        String suffix = cp.getTableSuffix().toUpperCase();
        String sql = null;
        if( owner != null )
        {
            sql = "select count(1) from all_indexes where owner=? "+
                "and index_name in (?,?,?)";
        }
        else
            sql = "select count(1) from user_indexes where index_name in (?,?,?)";

        try { 
            con = gc.getConnection();
            stmt = con.prepareStatement(sql);
            int idx = 1;
            // The owner takes parameter 1 only when present, which shifts the index names to 2
            // through 4.
            if( owner != null )
                stmt.setString(idx++, owner);
            stmt.setString(idx++, "IDX"+suffix+"_ROAD_SETBNSD");
            stmt.setString(idx++, "IDX"+suffix+"_ROAD_MUNBNSD");
            stmt.setString(idx++, "IDX"+suffix+"_ROAD_PARBNSD");
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Soundex is enabled only when exactly all three indexes are found. A count of 0,
                // 1 or 2 disables it.
                cp.setUseSoundex(rs.getInt(1) == 3 );// all three index are built
            }
        } 
        catch (Exception e) 
        {
           // On failure the soundex setting of cp is left as it was.
           log.error(e);
        } 
        finally 
        {
            try { if (rs!= null) rs.close();} 
            catch (Exception ex) {   log.error(ex);}
            try { if (stmt != null) stmt.close();} 
            catch (Exception ex) {   log.error(ex);}
            try { if (con != null) gc.release(con);} 
            catch (Exception ex) {   log.error(ex);}
        } 
    }

    private void setSrid( GeocoderConfig gc, CountryProfile cp )
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        String owner = null;
        if( cp.getGCUsername().length() == 0 )
        {
            // default to connection user, upper-cased as the dictionary holds it
            owner = cp.getDBUser() == null ? null : cp.getDBUser().toUpperCase();
        }
        else
        {
            owner = cp.getGCUsername().toUpperCase();
            if( owner.endsWith(".") )
                owner = owner.substring(0, owner.length()-1 );
        }
        
        // Oracle stores unquoted table names in upper case, hence the upper-cased suffix: "x"
        // gives "GC_ROAD_SEGMENTX".
        String tableName = "GC_ROAD_SEGMENT"+cp.getTableSuffix().toUpperCase();
        String sql = null;
        if( owner != null )
        {
            sql = "select srid from all_sdo_geom_metadata where owner=? "+
                "and table_name=?";
        }
        else
            sql = "select srid from user_sdo_geom_metadata where table_name=?";
        try { 
            con = gc.getConnection();
            stmt = con.prepareStatement(sql);
            int idx = 1;
            if( owner != null )
                stmt.setString(idx++, owner);
            stmt.setString(idx++, tableName);
            rs = stmt.executeQuery();
            // Only the first metadata row is used. With no row, the srid of cp is left unset.
            if (rs.next())
            {
                cp.setSrid(rs.getString(1)); 
            }
        } 
        catch (Exception e) 
        {
           log.error(e);
        } 
        finally 
        {
            try { if (rs!= null) rs.close();} 
            catch (Exception ex) {   log.error(ex);}
            try { if (stmt != null) stmt.close();} 
            catch (Exception ex) {   log.error(ex);}
            try { if (con != null) gc.release(con);} 
            catch (Exception ex) {   log.error(ex);}
        } 
    }
}
