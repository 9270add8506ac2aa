package oracle.spatial.geocoder.common;

/**
 * Base class of the errors the location services raise.
 */
public class LBSException extends Exception
{
}
