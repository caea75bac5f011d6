// Stand-in for the message category class of the logging library of the Java application server
// of the ABAP platform, which no Maven registry serves. Own code: it hands the messages on to
// java.util.logging, to the logger named by the category's path.
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A subject area that messages for administrators are written to. Categories form a tree below
 * the root "/", e.g. "/System/Server".
 */
public class Category
{
    private static final Category ROOT = new Category("/");

    private final String path;
    private final Logger logger;

    private Category(String path)
    {
        this.path = path;
        this.logger = Logger.getLogger(path);
    }

    public static Category getRoot()
    {
        return ROOT;
    }

    /**
     * @return the child category of the given name below parent
     */
    public static Category getCategory(Category parent, String name)
    {
        return new Category(parent.path.endsWith("/") ? parent.path + name : parent.path + '/' + name);
    }

    /**
     * Writes an error message that the given location reports.
     */
    public void errorT(Location location, String message)
    {
        LogRecord record = new LogRecord(Level.SEVERE, message);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(location.getLogger().getName());
        logger.log(record);
    }
}
