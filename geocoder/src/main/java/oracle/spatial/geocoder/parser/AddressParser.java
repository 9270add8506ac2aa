package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * An address parser of one country: it splits an address's unformatted lines into its parts.
 */
public interface AddressParser
{
    /**
     * Fills the parsed parts of addr from its unformatted address lines. An address without
     * unformatted lines is left as it is.
     * @param addr the address to parse
     */
    void parse(GeocoderAddress addr);

    /**
     * Parses an address made of the profile's own keywords and checks each part.
     * @return true when every part came back in its field
     */
    boolean seedTest();
}
