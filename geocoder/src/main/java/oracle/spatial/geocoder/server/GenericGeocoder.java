package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Geocodes parsed addresses against the reference data of a geocoder schema: the road segments
 * (GC_ROAD_SEGMENT&lt;suffix&gt;) of the address's country, and the centres of its areas and
 * postal codes, looked up through the country's profile.
 * <p>
 * The candidates are the segments whose base name equals the parsed one, within the given city
 * (settlement or municipality), region and postal code; when none has that name and the profile
 * says the soundex indexes exist, those whose base name sounds alike. Of the segments of one
 * street the one whose house number range holds the number wins, else the one with the range end
 * nearest it. Each result is placed along its segment's line at the number's percent of the
 * range. Every given part starts as relaxed in the match vector and becomes matched when it
 * agrees with the segment; the match code follows from the vector:
 * <ul>
 * <li>1: every given part matched;
 * <li>2: the street prefix, suffix or type differs;
 * <li>3: the house number is outside the segment's ranges (it takes the nearest range end);
 * <li>4: no street found: the centre of the given postal code, else of the given city;
 * <li>10: the base name matched by soundex only.
 * </ul>
 * Mode EXACT keeps only results of code 1.
 */
public class GenericGeocoder
{
    /** The columns of a road segment that readSegment reads. */
    static final String SEGMENT_COLUMNS = "SEGMENT_ID, NAME, STREET_PREFIX, BASE_NAME, STREET_TYPE, "
        + "STREET_SUFFIX, L_ADDR_FROM, L_ADDR_TO, R_ADDR_FROM, R_ADDR_TO, SETTLEMENT_NAME, "
        + "MUNICIPALITY_NAME, REGION_NAME, POSTAL_CODE, GEOMETRY";

    private GeocoderConfig config;
    private AddressParserPool parsers;
    private CountryProfileList profiles;
    private String gcUser;

    /**
     * @param config configuration, with the connection to the geocoder schema
     * @param parsers parsers for addresses that reach geocode unparsed
     * @param profiles profiles of the countries of the schema
     * @param gcUser schema holding the reference data
     */
    public GenericGeocoder(GeocoderConfig config, AddressParserPool parsers, CountryProfileList profiles, String gcUser)
    {
        this.config = config;
        this.parsers = parsers;
        this.profiles = profiles;
        this.gcUser = gcUser;
    }

    /**
     * Geocodes one address, as the class comment says.
     * @param addr the address, parsed or with unformatted lines
     * @return new addresses, best first; empty when nothing was found
     */
    public ArrayList geocode(GeocoderAddress addr) throws SQLException
    {
        if (addr.unformattedAddressLines != null && addr.street == null && addr.lastline == null) {
            AddressParser parser = parsers.getParser(addr.country, gcUser);
            if (parser != null)
                parser.parse(addr);
        }
        ArrayList results = new ArrayList();
        CountryProfile cp = profiles.getCountryProfile(addr.country);
        if (cp == null)
            return results;
        Connection con = config.getConnection();
        try {
            boolean soundex = false;
            Hashtable streets = new Hashtable();
            ArrayList keys = new ArrayList();
            if (given(addr.baseName)) {
                selectSegments(con, cp, addr, false, streets, keys);
                if (keys.isEmpty() && cp.isUseSoundex()) {
                    soundex = true;
                    selectSegments(con, cp, addr, true, streets, keys);
                }
            }
            for (int i = 0; i < keys.size(); i++) {
                GeocoderAddress r = (GeocoderAddress) ((Object[]) streets.get(keys.get(i)))[1];
                match(r, addr, GeocoderAddress.STREET_PREFIX, addr.streetPrefix, r.streetPrefix);
                match(r, addr, GeocoderAddress.STREET_TYPE, addr.streetType, r.streetType);
                match(r, addr, GeocoderAddress.STREET_SUFFIX, addr.streetSuffix, r.streetSuffix);
                if (!soundex)
                    r.matchState[GeocoderAddress.BASE_NAME] = GeocoderAddress.MATCHED;
                r.matchState[GeocoderAddress.CITY] = matched(addr.builtUpArea);
                r.matchState[GeocoderAddress.REGION] = matched(addr.order1);
                r.matchState[GeocoderAddress.POSTAL_CODE] = matched(addr.postalCode);
                String vector = r.getMatchVector();
                if (soundex)
                    setCode(r, 10, "Base name matched by soundex");
                else if (vector.charAt(GeocoderAddress.HOUSE_NUMBER) == GeocoderAddress.RELAXED)
                    setCode(r, 3, "House number out of range");
                else if (vector.indexOf(GeocoderAddress.RELAXED) >= 0)
                    setCode(r, 2, "Street prefix, suffix or type differs");
                else
                    setCode(r, 1, "Matched");
                results.add(r);
            }
            if (keys.isEmpty())
                addCenter(con, cp, addr, results);
        } finally {
            config.release(con);
        }
        if (addr.matchMode != null && "EXACT".equals(addr.matchMode.matchModeStr))
            for (int i = results.size() - 1; i >= 0; i--)
                if (((GeocoderAddress) results.get(i)).matchCode != 1)
                    results.remove(i);
        Collections.sort(results, (a, b) -> ((GeocoderAddress) a).matchCode - ((GeocoderAddress) b).matchCode);
        return results;
    }

    /**
     * Reads the candidate segments of addr, by base name or by its soundex, and keeps in streets,
     * keyed by street and areas (the keys in their first order), {distance, result}: the segment
     * whose ranges lie nearest the house number.
     */
    private void selectSegments(Connection con, CountryProfile cp, GeocoderAddress addr, boolean soundex,
                                Hashtable streets, ArrayList keys) throws SQLException
    {
        StringBuffer sql = new StringBuffer("select " + SEGMENT_COLUMNS + " from "
            + cp.getTableName("GC_ROAD_SEGMENT")
            + (soundex ? " where BASE_NAME_SOUNDEX = SOUNDEX(?)" : " where BASE_NAME = ?"));
        ArrayList params = new ArrayList();
        params.add(addr.baseName);
        if (given(addr.builtUpArea)) {
            sql.append(" and (SETTLEMENT_NAME = ? or MUNICIPALITY_NAME = ?)");
            params.add(addr.builtUpArea);
            params.add(addr.builtUpArea);
        }
        if (given(addr.order1)) {
            sql.append(" and REGION_NAME = ?");
            params.add(addr.order1);
        }
        if (given(addr.postalCode)) {
            sql.append(" and POSTAL_CODE = ?");
            params.add(addr.postalCode);
        }
        sql.append(" order by SEGMENT_ID");
        PreparedStatement stmt = con.prepareStatement(sql.toString());
        for (int i = 0; i < params.size(); i++)
            stmt.setString(i + 1, (String) params.get(i));
        ResultSet rs = stmt.executeQuery();
        int house = houseNumber(addr.houseNumber);
        while (rs.next()) {
            int[] ranges = new int[4];
            GeocoderAddress r = readSegment(rs, addr.country, ranges);
            newResult(r, addr);
            int distance = locate(r, house, ranges);
            if (distance == 0)
                r.matchState[GeocoderAddress.HOUSE_NUMBER] = matched(addr.houseNumber);
            JGeometry geom = JGeometry.load((STRUCT) rs.getObject("GEOMETRY"));
            r.coordinates = pointAlong(geom.getOrdinatesArray(), geom.getDimensions(), r.percent);
            String key = r.street + ":" + r.settlement + ":" + r.municipality;
            Object[] best = (Object[]) streets.get(key);
            if (best == null)
                keys.add(key);
            if (best == null || distance < ((Integer) best[0]).intValue())
                streets.put(key, new Object[] {Integer.valueOf(distance), r});
        }
        rs.close();
        stmt.close();
    }

    /**
     * With no street found: the centre of the given postal code, else of the given city (a
     * settlement, else a municipality), as a result of code 4.
     */
    private void addCenter(Connection con, CountryProfile cp, GeocoderAddress addr, ArrayList results)
        throws SQLException
    {
        GeocoderAddress r = newResult(new GeocoderAddress(), addr);
        r.order1 = addr.order1;
        if (given(addr.postalCode)
            && (r.coordinates = cp.getPostalCodeCenter(con, addr.postalCode)) != null) {
            r.postalCode = addr.postalCode;
            r.matchState[GeocoderAddress.POSTAL_CODE] = GeocoderAddress.MATCHED;
            setCode(r, 4, "Postal code centre");
        } else if (given(addr.builtUpArea)) {
            if ((r.coordinates = cp.getAreaCenter(con, addr.builtUpArea, cp.getSettlementLevel())) != null)
                r.settlement = addr.builtUpArea;
            else if ((r.coordinates = cp.getAreaCenter(con, addr.builtUpArea, cp.getMunicipalityLevel())) != null)
                r.municipality = addr.builtUpArea;
            r.matchState[GeocoderAddress.CITY] = GeocoderAddress.MATCHED;
            setCode(r, 4, "City centre");
        }
        if (r.coordinates != null)
            results.add(r);
    }

    /**
     * Starts a result of addr: its id, country, house number and match mode, and every part it
     * gives marked relaxed in the match vector, the country matched.
     */
    private static GeocoderAddress newResult(GeocoderAddress r, GeocoderAddress addr)
    {
        r.id = addr.id;
        r.country = addr.country;
        r.houseNumber = addr.houseNumber;
        r.matchMode = addr.matchMode;
        String[] parts = {addr.houseNumber, addr.streetPrefix, addr.baseName, addr.streetSuffix,
                          addr.streetType, null, addr.builtUpArea, addr.order1, null, addr.postalCode};
        for (int i = 0; i < parts.length; i++)
            if (given(parts[i]))
                r.matchState[i] = GeocoderAddress.RELAXED;
        r.matchState[GeocoderAddress.COUNTRY] = GeocoderAddress.MATCHED;
        return r;
    }

    private static void match(GeocoderAddress r, GeocoderAddress addr, int part, String given, String found)
    {
        if (given(given) && given.equals(found))
            r.matchState[part] = GeocoderAddress.MATCHED;
    }

    private static char matched(String part)
    {
        return given(part) ? GeocoderAddress.MATCHED : GeocoderAddress.NOT_GIVEN;
    }

    private static void setCode(GeocoderAddress r, int code, String message)
    {
        r.matchCode = code;
        r.errorMessage = new StringBuffer(message);
    }

    static boolean given(String part)
    {
        return part != null && part.trim().length() > 0;
    }

    /**
     * The number the house number starts with, or -1 when it starts with none.
     */
    static int houseNumber(String houseNumber)
    {
        int end = 0;
        while (houseNumber != null && end < houseNumber.length() && end < 9
               && Character.isDigit(houseNumber.charAt(end)))
            end++;
        return end == 0 ? -1 : Integer.parseInt(houseNumber.substring(0, end));
    }

    /**
     * Reads the segment of the current row into a new address (edgeId, street parts, areas,
     * postal code) and its house number ranges into ranges: left from, left to, right from,
     * right to.
     */
    static GeocoderAddress readSegment(ResultSet rs, String country, int[] ranges) throws SQLException
    {
        GeocoderAddress r = new GeocoderAddress();
        r.edgeId = rs.getLong("SEGMENT_ID");
        r.street = rs.getString("NAME");
        r.streetPrefix = rs.getString("STREET_PREFIX");
        r.baseName = rs.getString("BASE_NAME");
        r.streetType = rs.getString("STREET_TYPE");
        r.streetSuffix = rs.getString("STREET_SUFFIX");
        r.settlement = rs.getString("SETTLEMENT_NAME");
        r.municipality = rs.getString("MUNICIPALITY_NAME");
        r.order1 = rs.getString("REGION_NAME");
        r.postalCode = rs.getString("POSTAL_CODE");
        r.country = country;
        ranges[0] = rs.getInt("L_ADDR_FROM");
        ranges[1] = rs.getInt("L_ADDR_TO");
        ranges[2] = rs.getInt("R_ADDR_FROM");
        ranges[3] = rs.getInt("R_ADDR_TO");
        return r;
    }

    /**
     * Sets the side, range and percent of r for a house number: the side whose range holds it
     * (between its ends, with their parity when they share one) and its percent from the range's
     * start to its end; else the range end nearest it. Without a house number, the middle.
     * @return 0 when a range holds the number, else how far it lies from the range
     */
    static int locate(GeocoderAddress r, int house, int[] ranges)
    {
        r.percent = 0.5;
        if (house < 0)
            return 0;
        int best = Integer.MAX_VALUE;
        for (int s = 0; s < 4; s += 2) {
            int from = ranges[s], to = ranges[s + 1];
            boolean between = Math.min(from, to) <= house && house <= Math.max(from, to);
            int distance = between ? ((from - to) % 2 != 0 || (house - from) % 2 == 0 ? 0 : 1)
                : Math.min(Math.abs(house - from), Math.abs(house - to));
            if (distance < best) {
                best = distance;
                r.side = s == 0 ? 'L' : 'R';
                r.rangeFrom = from;
                r.rangeTo = to;
                if (between)
                    r.percent = from == to ? 0.5 : (double) (house - from) / (to - from);
                else
                    r.percent = Math.abs(house - from) <= Math.abs(house - to) ? 0 : 1;
            }
        }
        return best;
    }

    /**
     * The point at percent of the length of a line, given by its ordinates of dims dimensions.
     */
    static double[] pointAlong(double[] ords, int dims, double percent)
    {
        double length = 0;
        for (int i = dims; i < ords.length; i += dims)
            length += Math.hypot(ords[i] - ords[i - dims], ords[i + 1] - ords[i - dims + 1]);
        double rest = percent * length;
        for (int i = dims; i < ords.length; i += dims) {
            double piece = Math.hypot(ords[i] - ords[i - dims], ords[i + 1] - ords[i - dims + 1]);
            if (rest <= piece && piece > 0) {
                double t = rest / piece;
                return new double[] {ords[i - dims] + t * (ords[i] - ords[i - dims]),
                                     ords[i - dims + 1] + t * (ords[i + 1] - ords[i - dims + 1])};
            }
            rest -= piece;
        }
        return new double[] {ords[ords.length - dims], ords[ords.length - dims + 1]};
    }
}
