package oracle.spatial.geocoder.parser;

import java.io.File;
import java.net.URL;

/**
 * Where the parser profiles (.ppr files) are.
 */
public class AddressParserConfig
{
    /** System property naming the profile folder. */
    public static final String PROFILE_PATH_PROPERTY = "oracle.spatial.geocoder.profilePath";
    /** The profile folder that ships with the geocoder, on the class path. */
    static final String PROFILE_RESOURCE = "/oracle/spatial/geocoder/profiles/";

    /**
     * Returns the profile folder, ending with a separator: the folder the system property
     * oracle.spatial.geocoder.profilePath names, else the shipped profile folder when the class
     * path holds it as a folder, else "".
     */
    public static String getProfilePath()
    {
        String path = System.getProperty(PROFILE_PATH_PROPERTY);
        if (path == null) {
            URL url = AddressParserConfig.class.getResource(PROFILE_RESOURCE);
            if (url == null || !"file".equals(url.getProtocol()))
                return "";
            try {
                path = new File(url.toURI()).getPath();
            } catch (Exception e) {
                return "";
            }
        }
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
