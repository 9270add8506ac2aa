package oracle.spatial.geocoder.server;

import java.sql.Connection;

/**
 * The configuration of the geocoders of one schema: the connection they read the reference data
 * through, the database they would connect to, and which data the country profiles cache.
 */
public class GeocoderConfig
{
    public int bufferWidth;
    public int numberOfLines;
    public String dbHost = null;
    public String dbSid = null;
    public int dbPort = 0;
    public String dbMode = null;
    public String dbUser = null;
    public String dbPassword = null;
    /** When true, the country profiles load their administrative areas into memory. */
    public boolean cacheAdmin = false;
    /** When true, the country profiles load their postal codes into memory. */
    public boolean cachePostalCode = false;

    private Connection conn;

    /**
     * @param bufferWidth width of a formatted address line
     * @param numberOfLines number of formatted address lines
     * @param conn the connection of the session the geocoders run in
     */
    public GeocoderConfig(int bufferWidth, int numberOfLines, Connection conn)
    {
        this.bufferWidth = bufferWidth;
        this.numberOfLines = numberOfLines;
        this.conn = conn;
    }

    /**
     * Gives the connection this configuration was made with.
     */
    public Connection getConnection()
    {
        return conn;
    }

    /**
     * Hands back a connection from getConnection. It stays open: it is the session's.
     */
    public void release(Connection con)
    {
    }
}
