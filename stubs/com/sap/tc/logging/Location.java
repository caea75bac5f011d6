// Stand-in for the code location class of the logging library of the Java application server of
// the ABAP platform, which no Maven registry serves. Own code: it hands the messages on to
// java.util.logging, to the logger of the location's name.
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named place in the code that messages are traced for. Severities are ints: 0 all, 100 debug,
 * 200 path, 300 info, 400 warning, 500 error, 600 fatal, 701 none. They map to the levels
 * FINEST, FINE, INFO, WARNING and SEVERE (500 and above), and the logger decides what it writes.
 */
public class Location
{
    private final Logger logger;

    private Location(String name)
    {
        logger = Logger.getLogger(name);
    }

    public static Location getLocation(String name)
    {
        return new Location(name);
    }

    /**
     * @return the severity from which on messages are written, from the level of the logger or,
     *         where it has none, of its nearest ancestor that has one
     */
    public int getEffectiveSeverity()
    {
        Logger l = logger;
        while (l.getLevel() == null && l.getParent() != null)
            l = l.getParent();
        Level level = l.getLevel() != null ? l.getLevel() : Level.INFO;
        return toSeverity(level);
    }

    /**
     * Writes a message of the given severity.
     */
    public void logT(int severity, String message)
    {
        logger.logp(toLevel(severity), logger.getName(), null, message);
    }

    Logger getLogger()
    {
        return logger;
    }

    static Level toLevel(int severity)
    {
        if (severity >= 500)
            return Level.SEVERE;
        if (severity >= 400)
            return Level.WARNING;
        if (severity >= 300)
            return Level.INFO;
        if (severity >= 200)
            return Level.FINE;
        return Level.FINEST;
    }

    static int toSeverity(Level level)
    {
        int value = level.intValue();
        if (value == Level.OFF.intValue())
            return 701;
        if (value >= Level.SEVERE.intValue())
            return 500;
        if (value >= Level.WARNING.intValue())
            return 400;
        if (value >= Level.INFO.intValue())
            return 300;
        if (value >= Level.FINE.intValue())
            return 200;
        if (value == Level.ALL.intValue())
            return 0;
        return 100;
    }
}
