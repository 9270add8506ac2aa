package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.LBSException;

/**
 * Raised by the geocoder and the parser profiles. The thrower sets description, which is also
 * the exception's message.
 */
public class GeocoderException extends LBSException
{
    public String description = null;

    public GeocoderException()
    {
    }

    public String getMessage()
    {
        return description;
    }
}
