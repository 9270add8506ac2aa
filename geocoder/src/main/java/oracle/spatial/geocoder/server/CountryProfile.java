package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The profile of one country, as its row of GC_COUNTRY_PROFILE gives it: names, codes,
 * languages, administrative levels, the suffix of its reference tables, the SRID of its road
 * segments and whether their soundex indexes exist. It looks up the centres of the country's
 * areas (GC_AREA&lt;suffix&gt;) and postal codes (GC_POSTAL_CODE&lt;suffix&gt;): in memory
 * once loaded into its caches, in the tables otherwise.
 */
public class CountryProfile
{
    private String countryName = null;
    private String countryCode2 = null;
    private String countryCode3 = null;
    private GeocoderConfig config = null;
    private String[] langCodes = null;
    private int numberAdminLevels, settlementLevel, municipalityLevel, regionLevel;
    private String settlementIsOptional, municipalityIsOptional, regionIsOptional;
    private String postalCodeInSettlement = null;
    private String settlementAsCity = null;
    private String tableSuffix = null;
    private String separatePrefix, separateSuffix, separateStreetType;
    private String dbHost, dbSid, dbMode, dbUser, dbPassword;
    private int dbPort;
    private String gcUsername = null;
    private String srid = null;
    private boolean useSoundex = false;
    private String version = null;
    private boolean timeZoneAllowed = false;

    /** Centres {x, y} keyed "NAME:LEVEL", of the areas up to cachedAdminAreaLevel; null until loaded. */
    private Hashtable areaCache = null;
    private int cachedAdminAreaLevel = 0;
    /** Centres {x, y} keyed by postal code; null until loaded. */
    private Hashtable postalCodeCache = null;

    public CountryProfile(String countryName, String countryCode2, String countryCode3, GeocoderConfig config)
    {
        this.countryName = countryName;
        this.countryCode2 = countryCode2;
        this.countryCode3 = countryCode3;
        this.config = config;
    }

    public String getCountryCode2()
    {
        return countryCode2;
    }

    public void setLanguageCode(String lang1, String lang2, String lang3, String lang4)
    {
        langCodes = new String[] {lang1, lang2, lang3, lang4};
    }

    public void setAdminLevel(int numberAdminLevels, int settlementLevel, int municipalityLevel, int regionLevel)
    {
        this.numberAdminLevels = numberAdminLevels;
        this.settlementLevel = settlementLevel;
        this.municipalityLevel = municipalityLevel;
        this.regionLevel = regionLevel;
    }

    public int getSettlementLevel()
    {
        return settlementLevel;
    }

    public int getMunicipalityLevel()
    {
        return municipalityLevel;
    }

    public void setOptionalAdminLevel(String settlement, String municipality, String region)
    {
        settlementIsOptional = settlement;
        municipalityIsOptional = municipality;
        regionIsOptional = region;
    }

    public void setPostalCodeInSettlement(String postalCodeInSettlement)
    {
        this.postalCodeInSettlement = postalCodeInSettlement;
    }

    public void setSettlementAsCity(String settlementAsCity)
    {
        this.settlementAsCity = settlementAsCity;
    }

    public void setTableSuffix(String tableSuffix)
    {
        this.tableSuffix = tableSuffix;
    }

    /**
     * @return the suffix of the country's reference tables, "" when it has none
     */
    public String getTableSuffix()
    {
        return tableSuffix == null ? "" : tableSuffix;
    }

    /**
     * The name of one of the country's reference tables, for example GC_ROAD_SEGMENT, with the
     * country's suffix and the schema name: "GEO.GC_ROAD_SEGMENT_US".
     */
    public String getTableName(String table)
    {
        String user = getGCUsername();
        return (user.length() == 0 || user.endsWith(".") ? user : user + ".") + table + getTableSuffix();
    }

    public void setSeperateFields(String prefix, String suffix, String streetType)
    {
        separatePrefix = prefix;
        separateSuffix = suffix;
        separateStreetType = streetType;
    }

    public void setDBConnectionInfo(String host, String sid, int port, String mode, String user, String password)
    {
        dbHost = host;
        dbSid = sid;
        dbPort = port;
        dbMode = mode;
        dbUser = user;
        dbPassword = password;
    }

    public String getDBUser()
    {
        return dbUser;
    }

    public void setGCUsername(String gcUsername)
    {
        this.gcUsername = gcUsername;
    }

    /**
     * @return the schema holding the reference data, "" when none was given
     */
    public String getGCUsername()
    {
        return gcUsername == null ? "" : gcUsername;
    }

    public void setSrid(String srid)
    {
        this.srid = srid;
    }

    /**
     * @return the SRID of the road segment table's geometry metadata, null when it has none
     */
    public String getSrid()
    {
        return srid;
    }

    public void setUseSoundex(boolean useSoundex)
    {
        this.useSoundex = useSoundex;
    }

    /**
     * @return true when all three soundex indexes of the road segment table exist
     */
    public boolean isUseSoundex()
    {
        return useSoundex;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setTimeZoneAllowed()
    {
        timeZoneAllowed = true;
    }

    /**
     * Loads the centres of the country's areas of admin level 1 to level into memory.
     */
    public void loadAdminArea2Cache(Connection con, int level) throws SQLException
    {
        Hashtable cache = new Hashtable();
        PreparedStatement stmt = con.prepareStatement("select AREA_NAME, ADMIN_LEVEL, CENTER_X, CENTER_Y from "
            + getTableName("GC_AREA") + " where ADMIN_LEVEL <= ?");
        stmt.setInt(1, level);
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
            cache.put(rs.getString(1) + ":" + rs.getInt(2), new double[] {rs.getDouble(3), rs.getDouble(4)});
        rs.close();
        stmt.close();
        areaCache = cache;
        cachedAdminAreaLevel = level;
    }

    /**
     * Loads the centres of the country's postal codes into memory.
     */
    public void loadPostalCode2Cache(Connection con) throws SQLException
    {
        Hashtable cache = new Hashtable();
        PreparedStatement stmt = con.prepareStatement("select POSTAL_CODE, CENTER_X, CENTER_Y from "
            + getTableName("GC_POSTAL_CODE"));
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
            cache.put(rs.getString(1), new double[] {rs.getDouble(2), rs.getDouble(3)});
        rs.close();
        stmt.close();
        postalCodeCache = cache;
    }

    /**
     * The centre {x, y} of the area of that name and admin level, or null when there is none.
     * con is used only when the area cache does not cover the level.
     */
    public double[] getAreaCenter(Connection con, String name, int level) throws SQLException
    {
        if (areaCache != null && level <= cachedAdminAreaLevel)
            return (double[]) areaCache.get(name + ":" + level);
        return selectCenter(con, "select CENTER_X, CENTER_Y from " + getTableName("GC_AREA")
            + " where AREA_NAME = ? and ADMIN_LEVEL = ?", name, Integer.valueOf(level));
    }

    /**
     * The centre {x, y} of a postal code, or null when there is none. con is used only when the
     * postal codes are not cached.
     */
    public double[] getPostalCodeCenter(Connection con, String postalCode) throws SQLException
    {
        if (postalCodeCache != null)
            return (double[]) postalCodeCache.get(postalCode);
        return selectCenter(con, "select CENTER_X, CENTER_Y from " + getTableName("GC_POSTAL_CODE")
            + " where POSTAL_CODE = ?", postalCode, null);
    }

    private static double[] selectCenter(Connection con, String sql, Object key, Object level) throws SQLException
    {
        PreparedStatement stmt = con.prepareStatement(sql);
        stmt.setObject(1, key);
        if (level != null)
            stmt.setObject(2, level);
        ResultSet rs = stmt.executeQuery();
        double[] center = rs.next() ? new double[] {rs.getDouble(1), rs.getDouble(2)} : null;
        rs.close();
        stmt.close();
        return center;
    }
}
