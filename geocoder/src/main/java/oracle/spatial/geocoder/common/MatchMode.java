package oracle.spatial.geocoder.common;

/**
 * How strictly an address must match. "EXACT" keeps only results where every given part
 * matched; "DEFAULT" and any other mode also keep relaxed matches.
 */
public class MatchMode
{
    public String matchModeStr = null;

    /**
     * @param mode the mode name; null gives "DEFAULT"
     */
    public MatchMode(String mode)
    {
        matchModeStr = mode == null ? "DEFAULT" : mode;
    }
}
