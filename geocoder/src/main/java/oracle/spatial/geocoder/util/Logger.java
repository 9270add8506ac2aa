package oracle.spatial.geocoder.util;

import java.util.logging.Level;

/**
 * The geocoder's logger. It hands every message on to java.util.logging under the same name.
 */
public class Logger
{
    private java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(String name)
    {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void info(String message)
    {
        logger.info(message);
    }

    /**
     * Logs an error. A Throwable is logged with its stack trace, anything else as its text.
     */
    public void error(Object message)
    {
        if (message instanceof Throwable)
            logger.log(Level.SEVERE, message.toString(), (Throwable) message);
        else
            logger.severe(String.valueOf(message));
    }
}
