package oracle.spatial.geocoder.parser;

/**
 * Raised when a parser profile, such as its address format string, is not valid.
 */
public class ProfileValidatorException extends Exception
{
    public ProfileValidatorException(String message)
    {
        super(message);
    }
}
