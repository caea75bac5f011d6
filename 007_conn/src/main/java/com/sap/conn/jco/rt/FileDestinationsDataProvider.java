package com.sap.conn.jco.rt;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * The default destination and server data provider: reads the properties of destination
 * <code>name</code> from the file <code>name.jcoDestination</code> and those of server
 * <code>name</code> from <code>name.jcoServer</code> in a file directory.
 */
public final class FileDestinationsDataProvider
    implements DestinationDataProvider, ServerDataProvider
{

  private static final String DESTINATIONFILE_SUFFIX = ".jcoDestination";
  private static final String SERVERFILE_SUFFIX = ".jcoServer";

  private File parentDirectory = null;

  /**
   * A missing or unreadable directory is reported as FileNotFoundException with the absolute path.
   */
  FileDestinationsDataProvider(final String directory)
      throws FileNotFoundException
  {
    final File dir = new File(directory);
    if (!dir.exists()) {
      final String path = dir.getAbsolutePath();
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

  public Properties getDestinationProperties(String destinationName)
  {
    return PropertyFileMessageServerDataProvider.readProperties(parentDirectory, destinationName, DESTINATIONFILE_SUFFIX);
  }

  public Properties getServerProperties(String serverName)
  {
    return PropertyFileMessageServerDataProvider.readProperties(parentDirectory, serverName, SERVERFILE_SUFFIX);
  }

  public boolean supportsEvents()
  {
    return false;
  }

  public void setDestinationDataEventListener(DestinationDataEventListener eventListener)
  {
    //eventListener is ignored because provider does not support events
  }

  public void setServerDataEventListener(ServerDataEventListener eventListener)
  {
    //eventListener is ignored because provider does not support events
  }

}
