/*
 * Keeps one shared repository per three-character system ID and hands it to destinations and
 * servers, filling it from a metadata file where one is given. getRepository(destination) looks up
 * or creates the repository for the destination's system ID and registers the destination with it.
 * When no usable ID is known, it loads the preload file into a fresh repository and then registers
 * or reuses one under the name read from the file. loadRepository does the same for a server's
 * file, releaseRepository unregisters a destination, and every access to the map is synchronized
 * on the map itself.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class RepositoryManager
{
  /**
   * Keyed by system ID; only names of exactly three characters are ever put into it.
   */
  private HashMap<String,BasicRepository> repositories = new HashMap<>(29);

  /**
   * Returns null only when the destination has no three-character system ID and no preload file.
   */
  BasicRepository getRepository(InternalDestination destination) throws JCoException
  {
    String systemID = destination.getSystemID();
    // A three-character system ID selects the shared entry directly. A new AbapRepository is
    // created with this destination, an existing AbapRepository has the destination added, and any
    // other existing repository is returned unchanged.
    if (systemID != null && systemID.length() == 3)
    {
      synchronized (repositories)
      {
        BasicRepository repository = repositories.get(systemID);
        if (repository == null)
        {
          if (Trace.isOn(32)){
            Trace.fireTrace(32,new StringBuilder(47)//$JL-RESOURCE$
            .append("[JCoAPI] Adding a new repository for system ")
            .append(systemID)
            .toString()
            );
          }
          repository = new AbapRepository(systemID, destination);
          repositories.put(systemID, repository);
        }
        else if (repository instanceof AbapRepository)
        {
          ((AbapRepository)repository).addDestination(destination);
        }

        // Preloading happens only into an empty repository, and here it runs while the map lock is
        // held, so concurrent lookups wait until the file has been read.
        String preloadFilename = destination.getRepositoryPreloadFilename();
        if (preloadFilename != null && repository.isEmpty())
        {
          if (Trace.isOn(32)){
            Trace.fireTrace(32,new StringBuilder(67)//$JL-RESOURCE$
            .append("[JCoAPI] Adding preload metadata to empty repository for system ")
            .append(systemID)
            .toString()
            );
          }
          preloadRepository(repository, preloadFilename, destination);
        }
        return repository;
      }
    }

    // No usable system ID was found: without a preload file there is nothing to return.
    String preloadFilename = destination.getRepositoryPreloadFilename();
    if (preloadFilename == null)
    {
      return null;
    }
    // if a preload file was specified, always return a preloaded repository
    BasicRepository loadedRepo = new AbapRepository(destination.getTenantContext() , null);
    preloadRepository(loadedRepo, preloadFilename, destination);
    /* try to put a loaded repository with a known system id always as the one
       in the internal repositories map. If in this case a destination with the
       same SID already created one we return this instead of the
       new repository loaded from the file.
     */
    systemID = loadedRepo.getName();
    if (systemID != null && systemID.length() == 3)
    {
      synchronized (repositories)
      {
        BasicRepository repository = repositories.get(systemID);
        if (repository == null)
        {
          if (Trace.isOn(32))
          {
            Trace.fireTrace(32 , new StringBuilder(50)//$JL-RESOURCE$
        .append("[JCoAPI] Adding a loaded repository for system ")
        .append(systemID)
        .toString()
                                                   );
        }
        repositories.put(systemID, loadedRepo);
        return loadedRepo;
      }
      else
      {
        // An empty repository registered under the same ID is filled from the file, while the copy
        // just loaded is dropped. A populated one is returned as it is, and the file contents are
        // discarded.
        if (repository.isEmpty())
        {
          if (Trace.isOn(32))
          {
            Trace.fireTrace(32 , new StringBuilder(67)//$JL-RESOURCE$
        .append("[JCoAPI] Adding preload metadata to empty repository for system ")
        .append(systemID)
        .toString()
                                                   );
          }
          preloadRepository(repository, preloadFilename, destination);
        }
      else if (Trace.isOn(4))
      {
        Trace.fireTrace(4 , new StringBuilder(83)//$JL-RESOURCE$
        .append("[JCoAPI] Discarding preload metadata of system ")
        .append(systemID)
        .append(" for already populated repository")
        .toString()
                                );
        }
        return repository; // the existing repository with the same systemID
      }
    }
    }
    // repository was not loaded with a systemID
    if (systemID == null || systemID.length() == 0)
    {
      // repository did not have a name set
      loadedRepo.name = preloadFilename;
    }
    return loadedRepo;
  }


  /**
   * Loads the file into a fresh repository for the server's tenant context, then shares it by the
   * system ID found in the file. An existing empty repository for that ID is filled from the file
   * again, and an existing populated one wins. Any load failure becomes JCoException 101 naming
   * the server and the file.
   */
  BasicRepository loadRepository(String filename, ServerInternal server) throws JCoException
  {
    BasicRepository loadedRepo = new AbapRepository(server.getTenantContext() , null);
    try
    {
      loadRepositoryFromFile(loadedRepo, filename);
    }
    catch (Exception ex)
    {
      // The name may already have been set from the file before the failure; when it is present,
      // it is added to the message.
      String repoName = loadedRepo.getName();
      if (repoName == null)
      {
        repoName = "";
      }
      JCoException jex = new JCoException(101,
                                          new StringBuilder(400)
                                          .append("Initialization of server ").append(server.getServerName())
                                          .append(" failed: Loading metadata from file '")
                                          .append(filename).append(repoName.length() > 0 ? "' with name '" : "").append(repoName)
                                          .append("' into the default server repository failed due to a ")
                                          .append(ex)
                                          .toString(), ex);//$JL-EXC$
      if (Trace.isOn(2))
      {
        Trace.fireTrace(2 , jex);
    }
      throw jex;
  }

    /* try to put a loaded repository with a known system id always as the one
       in the internal repositories map. If in this case a destination with the
       same SID already created one we return this instead of the
       new repository loaded from the file.
     */
    String systemID = loadedRepo.getName();
    if (systemID != null && systemID.length() == 3)
    {
      synchronized (repositories)
      {
        BasicRepository repository = repositories.get(systemID);
        if (repository == null)
        {
          if (Trace.isOn(32))
          {
            Trace.fireTrace(32 , new StringBuilder(50)//$JL-RESOURCE$
        .append("[JCoAPI] Adding a loaded repository for system ")
        .append(systemID)
        .toString()
                                                   );
          }

          repositories.put(systemID, loadedRepo);
          return loadedRepo;
        }
        else
        {
          // The file is read a second time, into the registered repository, so that callers of
          // either method share one instance per system ID.
          if (repository.isEmpty())
          {
            if (Trace.isOn(32))
            {
              Trace.fireTrace(32 , new StringBuilder(67)//$JL-RESOURCE$
        .append("[JCoAPI] Adding loaded metadata to empty repository for system ")
        .append(systemID)
        .toString()
                                                     );
            }
            try
            {
              loadRepositoryFromFile(repository, filename);
            }
            catch (Exception ex)
            {
              JCoException jex = new JCoException(101,
                                                  new StringBuilder(400)
                                                  .append("Initialization of server ").append(server.getServerName())
                                                  .append(" failed: Loading metadata from file '")
                                                  .append(filename).append("' for system ").append(systemID).append(" into the default server repository failed due to a ")
                                                  .append(ex)
                                                  .toString(), ex);//$JL-EXC$
              if (Trace.isOn(2))
              {
                Trace.fireTrace(2 , jex);
              }
              throw jex;
            }
          }
        else if (Trace.isOn(4))
        {
          Trace.fireTrace(4 , new StringBuilder(82)//$JL-RESOURCE$
        .append("[JCoAPI] Discarding loaded metadata of system ")
        .append(systemID)
        .append(" for already populated repository")
        .toString()
                                  );
          }
          return repository; // the existing repository with the same systemID
        }
      }
    }
    // repository was not loaded with a systemID
    if (systemID == null || systemID.length() == 0)
    {
      // repository did not have a name set
      loadedRepo.name = filename;
    }
    return loadedRepo;
  }

  /**
   * Opens the file as UTF-8 and lets the repository parse it. IOException and any exception from
   * load reach the caller, and the reader is closed in every case.
   */
  static final void loadRepositoryFromFile(JCoRepository repository, String filename) throws IOException
  {
    boolean hasName = false;
    if (Trace.isOn(4))
    {
      // Records whether the repository had a name before loading; this is computed only when
      // tracing is on, because only the trace message uses it.
      hasName = repository.getName() != null;
      Trace.fireTrace(4 , new StringBuilder(50 + filename.length())//$JL-RESOURCE$
                                             .append("[JCoAPI] Loading repository metadata from file '").append(filename).append('\'')//$JL-STR_CONCAT_CHAR$
                                             .toString());
    }
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
      repository.load(reader);
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          // A failing close is ignored, so it cannot replace the result of the load or an
          // exception raised by it.
          reader.close();
        }
        catch (Exception ex)
        {
          // ignore exception during close here
        }
      }
    }
    // The trace text depends on the name: none after loading, a name that existed before (reported
    // as a system), or a name taken from the file.
    if (Trace.isOn(4))
    {
      String repoName = repository.getName();
      if (repoName == null)
      {
        Trace.fireTrace(4 , "[JCoAPI] Loaded repository metadata");
        }
      else if (hasName)
      {
        Trace.fireTrace(4 , new StringBuilder(50)//$JL-RESOURCE$
                                      .append("[JCoAPI] Loaded repository metadata for system ").append(repoName)//$JL-STR_CONCAT_CHAR$
                                      .toString());
      }
      else
      {
        Trace.fireTrace(4 , new StringBuilder(48 + repoName.length())//$JL-RESOURCE$
                                               .append("[JCoAPI] Loaded repository metadata with name '").append(repoName).append('\'')//$JL-STR_CONCAT_CHAR$
                                               .toString());
    }
  }
  }

  /**
   * Wraps every load failure in JCoException 101, naming the destination, the file and, if known,
   * the repository's system.
   */
  static final void preloadRepository(JCoRepository repository, String filename, JCoDestination forDestination) throws JCoException
  {
    try
    {
      loadRepositoryFromFile(repository, filename);
    }
    catch (Exception ex)
    {
      String repoName = repository.getName();
      if (repoName == null)
      {
        repoName = "";
    }
      JCoException jex = new JCoException(101, new StringBuilder(400)//$JL-RESOURCE$
                                                 .append("Initialization of repository destination ")//$JL-STR_CONCAT_CHAR$
                                                 .append(forDestination.getDestinationName()).append(" failed: Preloading metadata from file '")
                                                 .append(filename).append("' into the associated repository").append(repoName.length() > 0 ? " of system " : "").append(repoName)
                                                 .append(" failed due to a ").append(ex).toString(), ex); //$JL-EXC$
      if (Trace.isOn(2))
      {
        Trace.fireTrace(2 , jex);
      }
      throw jex;
    }
  }

  /**
   * Does nothing for a destination without a repository. Otherwise it removes the destination from
   * the AbapRepository registered under that name; the map entry itself remains even when no
   * destinations are left.
   */
  void releaseRepository(RfcDestination destination)
  {
    if (destination.repository != null)
    {
      synchronized (repositories)
      {
        BasicRepository repository = repositories.get(destination.repository.getName());
        if (repository instanceof AbapRepository)
        {
          ((AbapRepository)repository).removeDestination(destination);
      }
    }
    }
  }

  /**
   * Returns a copy of the keys made under the lock, so the caller can iterate over it while the
   * map changes.
   */
  List<String> getRepositoryIDs()
  {
    synchronized (repositories) {
      //$JL-UNKNOWN_RETURN_TYPE$
      return new ArrayList<>(repositories.keySet());
  }
  }

  /**
   * Returns null for an unknown ID, and for any repository that was never registered under a
   * three-character name.
   */
  BasicRepository getRepository(String repositoryID)
  {
    synchronized (repositories) {
      //$JL-UNKNOWN_RETURN_TYPE$
      return repositories.get(repositoryID);
    }
  }

  int size() {
    synchronized (repositories) {
      return repositories.size();
    }
  }
}
