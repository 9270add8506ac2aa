package oracle.spatial.geocoder;

import oracle.spatial.geocoder.parser.AddressParserPool;

/**
 * The result that the SQL entry points of SQLGeocoderStub hand back through their OUT parameter:
 * one geocoded address, as setResult fills it.
 */
public class SQLParserStub {
    /**
     * The address parsers of every schema, keyed by country or "country:schema". It stays null
     * until SQLGeocoderStub first initializes a schema.
     */
    public static AddressParserPool parsers = null;

    public String name = null;
    public String houseNumber = null;
    public String street = null;
    public String baseName = null;
    public String streetPrefix = null;
    public String streetSuffix = null;
    public String streetType = null;
    public String streetTypeBeforeStr = null;
    public String streetTypeAttachedStr = null;
    public String settlement = null;
    public String municipality = null;
    public String region = null;
    public String country = null;
    public String postalCode = null;
    public String fullPostalCode = null;
    public long edgeId = 0;
    public double percent = 0;
    public char side = '\0';
    public String sideStr = null;
    public double longitude = 0;
    public double latitude = 0;
    public int matchCode = 0;
    public String matchMode = null;
    public String matchVector = null;
    public String errorMessage = null;

    /**
     * @return true for null text and for text of blanks only
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().length() == 0;
    }
}
