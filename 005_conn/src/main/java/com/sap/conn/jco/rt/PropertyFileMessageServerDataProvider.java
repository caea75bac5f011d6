/*
 * Loads the settings for one message server name from a property file called name plus
 * ".jcoMessageServer" in a directory that is checked once, at construction.
 * getMessageServerProperties passes the stored directory and that suffix to the static
 * readProperties, which opens, parses and closes the file on each call. Events are not supported,
 * so the listener is dropped.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.MessageServerDataEventListener;
import com.sap.conn.jco.ext.MessageServerDataProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * A message server data provider for property files in a file directory.
 */
public final class PropertyFileMessageServerDataProvider
    implements MessageServerDataProvider
{

  private static String MESSAGESERVERFILE_SUFFIX = ".jcoMessageServer";

  private File parentDirectory = null;

  PropertyFileMessageServerDataProvider(final String directory)
      throws FileNotFoundException
  {
    final File dir = new File(directory);
    if (!dir.exists()) {
      final String path = dir.getAbsolutePath();
      // The capacity of 27 is the length of the fixed text, 11 for the opening part plus 16 for
      // the closing part, so the builder never grows.
      throw new FileNotFoundException(new StringBuilder(path.length() + 27)
          .append("Directory \"").append(path).append("\" does not exist")
          .toString());
    }
    if (!dir.canRead()) {
      final String path = dir.getAbsolutePath();
      throw new FileNotFoundException(new StringBuilder(path.length() + 34)
          .append("Read access to directory \"").append(path)
          .append("\" denied").toString());
    }
    parentDirectory = dir;
  }

  public Properties getMessageServerProperties(String messageServerName)
  {
    return readProperties(parentDirectory, messageServerName, MESSAGESERVERFILE_SUFFIX);
  }

  /** Reads the properties file of a name; FileDestinationsDataProvider shares it. */
  static Properties readProperties(File parentDirectory, String messageServerName, String suffix)
  {
    // A null name is read as an empty name, so the file looked up is the bare suffix, such as
    // ".jcoMessageServer".
    if (messageServerName == null) {
      messageServerName = "";
    }
    final File propertiesFile = new File(parentDirectory, new StringBuilder(
        messageServerName.length() + suffix.length())
        .append(messageServerName).append(suffix).toString());
    // A missing file gives null instead of an error. An unreadable file, or a failure while
    // loading it, throws DataProviderException with IO_ERROR.
    if (!propertiesFile.exists()) {
      return null;
    }
    if (!propertiesFile.canRead()) {
      final String path = propertiesFile.getAbsolutePath();
      // 29 is 21 for the opening text plus 8 for the closing text.
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
          new StringBuilder(path.length() + 29)
              .append("Read access to file \"").append(path).append("\" denied")
              .toString(), null);
    }
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(propertiesFile));
      final Properties properties = new Properties();
      properties.load(in);
      return properties;
    } catch (IOException exc) {
      final String path = propertiesFile.getAbsolutePath();
      throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
          new StringBuilder(path.length() + 22).append("Failed to read file \"")
              .append(path).append('\"').toString(), exc);
    } finally {
      // Closing happens in finally, so it runs both after a return and after a throw. A close
      // failure is swallowed so that it cannot replace the result or the IO_ERROR exception.
      if (in != null) {
        try {
          in.close();
        } catch (Exception exc) {
          // ignore close exception
        }
      }
    }
  }

  public boolean supportsEvents()
  {
    // Because this is false, setMessageServerDataEventListener discards its argument.
    return false;
  }

  public void setMessageServerDataEventListener(
      MessageServerDataEventListener eventListener)
  {
    //eventListener is ignored because provider does not support events
  }

}
