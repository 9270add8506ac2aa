package oracle.spatial.geocoder.common;

/**
 * An address as the parser, the geocoders and the SQL entry points pass it around: the
 * unformatted input lines, the parsed parts, and the result of a geocode (coordinates, road
 * segment, match code and match vector). Text parts are null when not known.
 */
public class GeocoderAddress
{
    /** Match vector character: the part was compared and matched. */
    public static final char MATCHED = '0';
    /** Match vector character: the part was given but the match was relaxed to ignore it. */
    public static final char RELAXED = '1';
    /** Match vector character: the part was not given, or not compared. */
    public static final char NOT_GIVEN = '?';

    /** Indexes into matchState, in the order getMatchVector writes them. */
    public static final int HOUSE_NUMBER = 0;
    public static final int STREET_PREFIX = 1;
    public static final int BASE_NAME = 2;
    public static final int STREET_SUFFIX = 3;
    public static final int STREET_TYPE = 4;
    public static final int SECOND_UNIT = 5;
    public static final int CITY = 6;
    public static final int REGION = 7;
    public static final int COUNTRY = 8;
    public static final int POSTAL_CODE = 9;

    /**
     * The match state of each part, indexed by the constants above and holding MATCHED, RELAXED
     * or NOT_GIVEN. Every part starts as NOT_GIVEN; the geocoder sets the parts it compares.
     */
    public char[] matchState = {NOT_GIVEN, NOT_GIVEN, NOT_GIVEN, NOT_GIVEN, NOT_GIVEN,
                                NOT_GIVEN, NOT_GIVEN, NOT_GIVEN, NOT_GIVEN, NOT_GIVEN};

    public long id = 0;
    public String name = null;
    /** The whole street in output form, for example "N MAIN ST". */
    public String street = null;
    public String intersectStreet = null;
    /** Second unit in output form, for example "APT 4". */
    public String secUnit = null;
    /** The city as given or parsed. */
    public String builtUpArea = null;
    public String subArea = null;
    /** Administrative areas: order8 the lowest, order1 the region (state, province). */
    public String order8 = null;
    public String order2 = null;
    public String order1 = null;
    /** Two-letter country code. */
    public String country = null;
    public String postalCode = null;
    public String postalAddonCode = null;
    /** The postal code as written, with its add-on code, for example "62701-1234". */
    public String fullPostalCode = null;
    /** City, region and postal code in output form, for example "SPRINGFIELD IL 62701-1234". */
    public String lastline = null;
    public String poBox = null;
    public String houseNumber = null;
    public String baseName = null;
    public String streetType = null;
    /** True when the street type comes before the base name. */
    public boolean streetTypeBefore = false;
    /** True when the street type is written together with the base name, in one word. */
    public boolean streetTypeAttached = false;
    public String streetPrefix = null;
    public String fullStreetPrefix = null;
    public String streetSuffix = null;
    public String fullStreetSuffix = null;
    /** House number range of the matched side of the road segment. */
    public int rangeFrom = 0;
    public int rangeTo = 0;
    /** Side of the road segment, 'L' or 'R'; '\0' when not known. */
    public char side = '\0';
    /** Position along the road segment, from 0 to 1. */
    public double percent = 0;
    public long edgeId = 0;
    public StringBuffer errorMessage = null;
    public int matchCode = 0;
    /** {x, y} (longitude, latitude), or null when there are none. */
    public double[] coordinates = null;
    /** Coordinate system of coordinates, 0 when not given. */
    public int srid = 0;
    public String settlement = null;
    public String municipality = null;
    /** The address as the user wrote it, one entry per line; null for an address given parsed. */
    public String[] unformattedAddressLines = null;
    public MatchMode matchMode = null;
    /** How many matches are wanted. */
    public int nMultiMatch = 1;

    /**
     * Creates an empty address.
     */
    public GeocoderAddress()
    {
    }

    /**
     * Creates an address holding only a point, as reverse geocoding takes it.
     * @param x longitude
     * @param y latitude
     * @param srid coordinate system of x and y
     */
    public GeocoderAddress(double x, double y, int srid)
    {
        coordinates = new double[] {x, y};
        this.srid = srid;
    }

    /**
     * Returns the region (state, province) of the address, held in order1.
     */
    public String getRegion()
    {
        return order1;
    }

    /**
     * Returns one character per address part, in this order: house number, street prefix, base
     * name, street suffix, street type, second unit, city, region, country, postal code. Each
     * character is '0' (MATCHED) when the part matched, '1' (RELAXED) when it was given but the
     * match ignored it, '?' (NOT_GIVEN) when it was not given or not compared. For example
     * "0?0?0????0" is a match on house number, base name, street type and postal code.
     */
    public String getMatchVector()
    {
        return new String(matchState);
    }
}
