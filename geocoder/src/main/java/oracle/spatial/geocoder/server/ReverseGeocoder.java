package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * Finds the address of a point: the road segment of the point's country nearest to it, with
 * distances measured in the coordinates of the data (the point's srid is taken to be the data's;
 * nothing is transformed).
 */
public class ReverseGeocoder
{
    private GeocoderConfig config;
    private CountryProfileList profiles;

    public ReverseGeocoder(GeocoderConfig config, CountryProfileList profiles)
    {
        this.config = config;
        this.profiles = profiles;
    }

    public CountryProfile getCountryProfile(String country)
    {
        return profiles.getCountryProfile(country);
    }

    /**
     * Projects the point onto the line of each road segment of its country and takes the nearest
     * segment: the projected point, its percent along the line, the side of the line the point
     * lies on (L when left of the line's direction), the house number at that percent of that
     * side's range, and the segment's street parts, areas and postal code, with match code 1.
     * @param point coordinates {x, y} and country
     * @return the address found; with no segment, an address holding only id and country
     */
    public GeocoderAddress reverseGeocode(GeocoderAddress point) throws SQLException
    {
        GeocoderAddress best = new GeocoderAddress();
        best.id = point.id;
        best.country = point.country;
        CountryProfile cp = getCountryProfile(point.country);
        if (cp == null)
            return best;
        double px = point.coordinates[0], py = point.coordinates[1];
        double bestDistance = Double.MAX_VALUE;
        Connection con = config.getConnection();
        try {
            PreparedStatement stmt = con.prepareStatement("select " + GenericGeocoder.SEGMENT_COLUMNS
                + " from " + cp.getTableName("GC_ROAD_SEGMENT"));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                int[] ranges = new int[4];
                JGeometry geom = JGeometry.load((STRUCT) rs.getObject("GEOMETRY"));
                double[] ords = geom.getOrdinatesArray();
                int dims = geom.getDimensions();
                double length = 0, along = 0, distance = Double.MAX_VALUE, cross = 0;
                double[] projected = null;
                for (int i = dims; i < ords.length; i += dims) {
                    double x0 = ords[i - dims], y0 = ords[i - dims + 1];
                    double dx = ords[i] - x0, dy = ords[i + 1] - y0;
                    double piece = Math.hypot(dx, dy);
                    double t = piece == 0 ? 0
                        : Math.max(0, Math.min(1, ((px - x0) * dx + (py - y0) * dy) / (piece * piece)));
                    double d = Math.hypot(px - x0 - t * dx, py - y0 - t * dy);
                    if (d < distance) {
                        distance = d;
                        along = length + t * piece;
                        projected = new double[] {x0 + t * dx, y0 + t * dy};
                        cross = dx * (py - y0) - dy * (px - x0);
                    }
                    length += piece;
                }
                if (distance >= bestDistance)
                    continue;
                bestDistance = distance;
                best = GenericGeocoder.readSegment(rs, point.country, ranges);
                best.id = point.id;
                best.coordinates = projected;
                best.percent = length == 0 ? 0 : along / length;
                best.side = cross > 0 ? 'L' : 'R';
                best.rangeFrom = ranges[cross > 0 ? 0 : 2];
                best.rangeTo = ranges[cross > 0 ? 1 : 3];
                // keep the parity of the range when its ends share one
                int step = (best.rangeTo - best.rangeFrom) % 2 == 0 ? 2 : 1;
                best.houseNumber = String.valueOf(best.rangeFrom
                    + step * Math.round(best.percent * (best.rangeTo - best.rangeFrom) / step));
                best.matchCode = 1;
                best.matchState[GeocoderAddress.COUNTRY] = GeocoderAddress.MATCHED;
                best.errorMessage = new StringBuffer("Nearest road segment");
            }
            rs.close();
            stmt.close();
        } finally {
            config.release(con);
        }
        return best;
    }
}
