/*
 * Keeps one repository per three-character system ID in a map shared by all destinations, creating
 * or reusing one when a destination asks, and optionally filling it from a metadata file. A
 * destination without a usable system ID gets a repository loaded from its preload file. If that
 * file names a system, the repository is merged into the map; otherwise it is returned without
 * being registered. Lookups and updates of the map run while holding its monitor. Releasing a
 * destination only detaches it from its repository, and the shown code never removes map entries.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class RepositoryManager
{
   /**
    * Keyed by three-character system ID; only getRepository(InternalDestination) adds entries.
    */
   private HashMap<String, BasicRepository> repositories = new HashMap<String, BasicRepository>(29);

   /**
    * Returns the shared repository for the destination's system, or null when the destination has
    * neither a valid system ID nor a preload file. Every registered AbapRepository also records
    * the destination.
    */
   BasicRepository getRepository(InternalDestination destination) throws JCoException
   {
      String systemID = destination.getSystemID();

      // Without a three-character system ID, the system can only be learned from the preload file.
      if (systemID == null || systemID.length() != 3)
      {
        String preloadFilename = destination.getRepositoryPreloadFilename();
        if (preloadFilename == null)
          return null;
        BasicRepository loadedRepo = new AbapRepository(destination.getTenantContext(), null);
        preloadRepository(loadedRepo, preloadFilename, destination);
        systemID = loadedRepo.getName();
        // The loaded metadata has no valid system name, so the repository stays private to this
        // caller. A null or empty name is replaced by the file name so that the repository can
        // still be identified.
        if (systemID == null || systemID.length() != 3)
        {
          if (systemID == null || systemID.length() == 0)
            loadedRepo.name = preloadFilename;
          return loadedRepo;
        }

        // The file was read outside the lock. If a repository for the same system already exists,
        // the freshly loaded one is dropped, and the existing one is filled from the file only
        // while it is still empty, so populated metadata is never overwritten.
        synchronized (repositories)
        {
          BasicRepository repository = repositories.get(systemID);
          if (repository == null)
          {
            if (Trace.isOn(32))
              Trace.fireTrace(32, new StringBuilder(50).append("[JCoAPI] Adding a loaded repository for system ").append(systemID).toString());
            repositories.put(systemID, loadedRepo);
            return loadedRepo;
          }
          if (repository.isEmpty())
          {
            if (Trace.isOn(32))
              Trace.fireTrace(32, new StringBuilder(67).append("[JCoAPI] Adding preload metadata to empty repository for system ").append(systemID).toString());
            preloadRepository(repository, preloadFilename, destination);
          }
          else
          {
            if (Trace.isOn(4))
              Trace.fireTrace(4, new StringBuilder(83).append("[JCoAPI] Discarding preload metadata of system ").append(systemID).append(" for already populated repository").toString());        
          }
          return repository;
        }
      }

      synchronized (repositories)
      {
         BasicRepository existingRepo = repositories.get(systemID);
         if (existingRepo == null)
         {
            if (Trace.isOn(32))
               Trace.fireTrace(32, new StringBuilder(47).append("[JCoAPI] Adding a new repository for system ").append(systemID).toString());

            AbapRepository abapRepository = new AbapRepository(systemID, destination);
            repositories.put(systemID, abapRepository);
            existingRepo = abapRepository;
         }
         else
         {
            // Only AbapRepository instances track their destinations; other repository types are
            // shared without tracking.
            if (existingRepo instanceof AbapRepository)
            {
               ((AbapRepository) existingRepo).addDestination(destination);
            }
         }

         // There may be a preload filename for the destination.
         // We still need to check whether the repository is empty in this case
         // to make sure that we don't mess with a parallel initializating thread.
         String preloadFilename = destination.getRepositoryPreloadFilename();
         if (preloadFilename != null && existingRepo.isEmpty())
         {
           if (Trace.isOn(32))
             Trace.fireTrace(32, new StringBuilder(67).append("[JCoAPI] Adding preload metadata to empty repository for system ").append(systemID).toString());
           preloadRepository(existingRepo, preloadFilename, destination);
         }

         return existingRepo;
      }
   }

   /**
    * Loads metadata from a UTF-8 file into the given repository. Any failure while opening or
    * reading is wrapped in a JCoException with code 101 that names the destination, the file and,
    * if known, the system; it is traced at level 2 and thrown. The reader is closed in every case.
    */
   static final void preloadRepository(BasicRepository repository, String filename, InternalDestination forDestination)
     throws JCoException
   {
      BufferedReader reader = null;
      // Only computed when tracing is on; it tells whether the name existed before loading, which
      // picks the wording of the final trace.
      boolean hasName = true;

      if (Trace.isOn(4))
      {
        hasName = repository.getName() != null;
        Trace.fireTrace(4, new StringBuilder(50+filename.length()).append("[JCoAPI] Loading repository metadata from file '").append(filename).append('\'').toString());
      }
      
      try
      {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
        repository.load(reader);
      }
      catch(Exception ex)
      {
        String repoName = repository.getName();
        if (repoName == null)
          repoName = "";

        JCoException jex = new JCoException(101,
          new StringBuilder(400)
          .append("Initialization of repository destination ")
          .append(forDestination.getDestinationName())
          .append(" failed: Preloading metadata from file '")
          .append(filename)
          .append("' into the associated repository")
          .append(repoName.length() > 0 ? " of system " : "")
          .append(repoName)
          .append(" failed due to a ")
          .append(ex)
          .toString(),
        ex);
          
        if (Trace.isOn(2))
          Trace.fireTrace(2, jex);
        throw jex;
      }
      finally
      {
        // A failure while closing is swallowed so that it cannot replace the exception from
        // loading.
        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch(Exception ignore)
          {
            // Don't let I/O problems with closing the file obfuscate other errors
          }
        }
      }

      if (Trace.isOn(4))
      {
        String repoName = repository.getName();
        if (repoName == null)
          Trace.fireTrace(4, "[JCoAPI] Loaded repository metadata");
        else if (hasName)
          Trace.fireTrace(4, new StringBuilder(50).append("[JCoAPI] Loaded repository metadata for system ").append(repoName).toString());
        else
          Trace.fireTrace(4, new StringBuilder(48+repoName.length()).append("[JCoAPI] Loaded repository metadata with name '").append(repoName).append('\'').toString());
      }
   }

   /**
    * Detaches the destination from its repository, if that repository is registered under its
    * name; the repository itself stays in the map for other destinations.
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
               ((AbapRepository) repository).removeDestination(destination);
               //we do not remove the repositories
            }
         }
      }
   }

   List<String> getRepositoryIDs()
   {
      synchronized (repositories)
      {
         // Returns a copy made under the lock, so callers can iterate without holding it.
         return new ArrayList<String>(repositories.keySet());
      }
   }

   BasicRepository getRepository(String repositoryID)
   {
      synchronized (repositories)
      {
         return repositories.get(repositoryID);
      }
   }

   /**
    * Return number of active repositories
    * 
    * @return int number of active repositories.
    */
   int size()
   {
      return repositories.size();
   }
}
