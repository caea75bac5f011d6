/*
 * Holds metadata that callers add straight to the cache and can optionally be bound to one ABAP
 * destination for further lookups. setDestination swaps the current entry in destinationList. When
 * the origin ID differs, it borrows a connection to read the partner release, which sets
 * repositoryVersion, the Unicode flag and a new DDIC helper. setQueryMode picks the layout rule
 * and can turn off the repository pool. With the pool off, each getClient must be followed by
 * releaseClient, because ctx holds the single active session between the two calls.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;

public class CustomRepository extends AbapRepository implements JCoCustomRepository {
  
  /**
   * When true, containsUnicodeInfo stays false whatever release the destination reports.
   */
  private boolean useNonUnicodeLayoutOnly = false;
  /**
   * Only DISABLE_REPOSITORY_POOL changes this, and nothing here sets it back to true; it is also
   * passed when asking for origin IDs and clients.
   */
  private boolean useRepositoryConnections = true;

	/**
	 * Runtime context of the one query allowed while the pool is off; non-null means a query is
	 * running, and releaseClient clears it.
	 */
	private Context ctx;
	
	protected CustomRepository(String name) {
    super(null, name);
  }

  public void setContainsUnicodeInfo(boolean isUnicode) {
    containsUnicodeInfo = isUnicode;
  }

  @Override
  public void addFunctionTemplateToCache(JCoFunctionTemplate meta) {
    addFunctionTemplate(meta);
  }
  
  @Override
  public void addRecordMetaDataToCache(JCoRecordMetaData meta) {
    addRecordMetaData(meta);
  }
  
  @Override
  public void addClassMetaDataToCache(JCoClassMetaData meta) {
    addClassMetaData(meta);
  }
  
  @Override
  public void setDestination(JCoDestination abapDestination) throws JCoException, JCoRuntimeException {
    lastAccessTimestamp = System.currentTimeMillis();
    InternalDestination oldDestination = destinationList.getCurrentDestination();
    // A null destination unbinds: the version resets to 0, Unicode info counts as present and the
    // helper is dropped.
    if (abapDestination == null) {
      if (oldDestination != null) {
        destinationList.removeDestination(oldDestination);
      }
      repositoryVersion = 0;
      containsUnicodeInfo = true;
      ddicHelper = null;
      return ;
    }
    if (!(abapDestination instanceof InternalDestination)) {
      throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Only destination instances that have been created by the JCo runtime are allowed. Passed destination "+ abapDestination.getDestinationName() + " is an instance of class " + abapDestination.getClass().getName());
    }
    
    InternalDestination newDestination = (InternalDestination) abapDestination;
    if (newDestination == oldDestination) {
    	// same destination is already set, nothing to do
      return ;
    }
    context = newDestination.getTenantContext();
    
    String oldID = null;
    if(oldDestination != null) {
    	oldID = oldDestination.getOriginDestinationID(useRepositoryConnections);
    }
		// An equal origin ID means the same backend, so the new destination is swapped in without
		// a round trip and the version, Unicode flag and helper are kept.
		if (oldID != null
				&& oldID.equals(newDestination.getOriginDestinationID(useRepositoryConnections))) {
			destinationList.addDestination(newDestination);
			if (oldDestination != null) {
				destinationList.removeDestination(oldDestination);
			}
		}
		else {
			ClientConnection client = null;
			int version;
			try {
				// The connection is borrowed only to read the partner release; the finally returns
				// it even if reading the attributes throws.
				client = ConnectionManager.getConnectionManager().getClient(context, newDestination, useRepositoryConnections, false);
				version = client.getAttributes().getPartnerReleaseNumber();
			} finally {
				if (client != null) {
					ConnectionManager.getConnectionManager().releaseClient(client);
				}
			}
			// This check runs before destinationList changes, so a rejected destination leaves the
			// old one bound.
			if (version == 0) {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
						"Only destinations to an SAP AS ABAP system are allowed. Passed destination " + abapDestination.getDestinationName()
								+ " is invalid because the system reports its release to be of version 0");
			}

			destinationList.addDestination(newDestination);
			if (oldDestination != null) {
				destinationList.removeDestination(oldDestination);
			}
			repositoryVersion = version;
			if (useNonUnicodeLayoutOnly) {
				containsUnicodeInfo = false;
			} else {
				// For example, version 463 gives false and 464 gives true.
				containsUnicodeInfo = repositoryVersion > 463;
			}
			ddicHelper = initDDICHelper();
		}
  }

  @Override
  public void setQueryMode(QueryMode queryMode) {
    lastAccessTimestamp = System.currentTimeMillis();
    switch (queryMode) {
    case ALL_AVAILABLE_LAYOUTS:
      useNonUnicodeLayoutOnly = false;
      // Version 0 means no destination is bound, which counts as Unicode-capable, matching
      // setDestination(null).
      containsUnicodeInfo = (repositoryVersion > 463 || repositoryVersion == 0);
      break;
    case NON_UNICODE_LAYOUT_ONLY:
      useNonUnicodeLayoutOnly = true;
      containsUnicodeInfo = false;
      break;
    case DISABLE_REPOSITORY_POOL:
      // Falls through to default, so the layout flags are left as they were.
      useRepositoryConnections = false;
    default :
      break;
    }
  }

  
  @Override
  ClientConnection getClient(InternalDestination destination, boolean useRepositoryPool) throws JCoException {
  	if(useRepositoryConnections) {
  		return super.getClient(destination, useRepositoryPool);
  	} else {
  		ClientConnection connection = null;
  		// Checking and setting ctx under the lock lets only one thread start a query; a second
  		// caller gets the illegal-state error.
  		synchronized (semaphore) {
  			if(ctx != null) {
  				throw new JCoRuntimeException(136, "JCO_ERROR_ILLEGAL_STATE", "This instance of the custom repository is currently used. Because the DISABLE_REPOSITORY_POOL mode is set, only one query may be executed.");
  			}
  			ctx = JCoRuntimeFactory.getRuntime().getSessionManager().getRuntimeContext(null);
  			if (Trace.isOn(8)) {
  				StringBuilder buf = new StringBuilder("[JCoAPI] destination ");
  				buf.append(name)
  				.append(" destinationID=")
  				.append(destination.getDestinationID())
  				.append(" executes repository call sessionID=")
  				.append(ctx.sessionID)
  				.append(", threadID=0x")
  				.append(Long.toHexString(Thread.currentThread().getId()));
  				Trace.fireTrace(8, buf.toString());
  			}
  			try {
  				connection = ctx.getConnection(destination, false);
  			} finally {
  				// If getConnection throws or returns null, ctx is reset so later queries are not
  				// blocked.
  				if (connection == null) {
  					ctx = null;
  				}
  			}
  		}
  		return connection ;
  	}
  }

  @Override
  void releaseClient(ClientConnection client, InternalDestination destination) throws JCoException {
  	if(useRepositoryConnections) {
  		super.releaseClient(client, destination);
  	} else {
  		try {
  		ctx.releaseConnection(destination, client);
  		} finally {
  			// Cleared in finally so a failed release still frees the slot for the next query.
  			ctx  = null;
  		}
  	}
  }

  @Override
  DefaultClassMetaData queryClassMetaData(String className, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
    // With no destination these overrides return null instead of calling the base query.
    if (destination == null) {
      return null;  
    }
    return super.queryClassMetaData(className, destination, useRepositoryPool);
  }
  
  @Override
  JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
    if (destination == null) {
      return null;  
    }
    return super.queryFunctionTemplate(functionName, destination, useRepositoryPool);
  }
  
  @Override
  DefaultRecordMetaData queryRecordMetaData(String recordName, InternalDestination destination, boolean useRepositoryPool) throws JCoException {
    if (destination == null) {
      return null;  
    }
    return super.queryRecordMetaData(recordName, destination, useRepositoryPool);
  }
  
  @Override
  public void resolveDynamicRecordMetaData(DynamicRecordMetaData meta) throws JCoException {
    lastAccessTimestamp = System.currentTimeMillis();
    InternalDestination destination = destinationList.getCurrentDestination();
    // With no destination bound, the metadata is left unresolved and no error is raised.
    if (destination != null) {
      ddicHelper.resolveDynamicRecordMetaData(meta, destination, useRepositoryConnections);
    }
  }
  
}
